package lct.vdispatch.appBase.busServices.plexsuss;

/**
 * Who a request is sent for; the access token goes with every request that has one.
 */
public class Principal {
    /**
     * Null means requests are sent without an Authorization header.
     */
    public String access_token;
}
