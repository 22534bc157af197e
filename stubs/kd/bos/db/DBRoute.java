// Stand-in for the host platform's database route: the name of the database that SQL runs on.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute permission = new DBRoute("permission");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
