/*
 * Callback that receives UserInfoRestTask's result code and the parsed user, or null.
 */
package es.valridor.idbcn.rest;

import es.valridor.idbcn.util.User;

public interface UserInfoRestListener {

    public void onUserInfoResponse(int result, User user);

}
