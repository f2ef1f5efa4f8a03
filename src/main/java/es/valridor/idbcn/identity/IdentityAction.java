/*
 * Pairs a name with an Integer action code; tests find identity-tab rows by matching the name.
 */
package es.valridor.idbcn.identity;

public class IdentityAction {

	private String name;
	private Integer action;

	public IdentityAction(String name, Integer action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public Integer getAction() {
		return action;
	}
}
