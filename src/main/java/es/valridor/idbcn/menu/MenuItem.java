/*
 * Holds the data of one menu entry: image and action URLs, title, subtitle, procedure name and
 * three integers. All values are set once in the constructor, and the getters only read them,
 * since there are no setters.
 */
package es.valridor.idbcn.menu;

/**
 * MenuItem: Items for MenuItemListActivity.
 */

public class MenuItem {
	
	private String imageURL;
	private String actionURL;
	private String title;
	private String subtitle;
	private String procedure;
	
	private int level;
	private int pin;
	private int age;
	
	/**
	 * Values are stored as given, with no checks, so null strings pass through to the callers of
	 * the getters.
	 */
	public MenuItem(String imageURL, String actionURL, String title,
			String subtitle, String procedure, int level, int pin, int age) {
		super();
		this.imageURL = imageURL;
		this.actionURL = actionURL;
		this.title = title;
		this.subtitle = subtitle;
		this.procedure = procedure;
		this.level = level;
		this.pin = pin;
		this.age = age;
	}
	
	public String getImageURL() {
		return imageURL;
	}
	
	public String getActionURL() {
		return actionURL;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getProcedure() {
		return procedure;
	}
	
	public int getLevel(){
		return level;
	}
	
	public int getPin(){
		return pin;
	}
	
	public int getAge(){
		return age;
	}
	
}
