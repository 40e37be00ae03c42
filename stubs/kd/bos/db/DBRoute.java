package kd.bos.db;

/**
 * Stand-in for the host platform's database route: names the database a statement runs on. DB
 * takes the JDBC URL of each route key from the system property "kd.db.url." + routeKey, or from
 * "kd.db.url" when that is not set.
 */
public class DBRoute {

    public static final DBRoute base = of("base");

    public static final DBRoute basedata = of("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    String getUrl() {
        return System.getProperty("kd.db.url." + routeKey, System.getProperty("kd.db.url"));
    }
}
