/*
 * Checks HistoryCleaner, which deletes the records of settled, expired transactions from the
 * transaction tables and from the local log table on each route database. Fixtures build
 * transactions with committed, begin, aged and pending, then insert matching rows into the side
 * tables. The assertions separate rows that must go from those that must stay: recent, still
 * unsettled, and simple type "2" transactions with a pending retry-stat row.
 */
package kd.bos.kdtx.server.tasks;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.server.KdtxTestSupport;

class HistoryCleanerTest extends KdtxTestSupport {

    /**
     * Every table the cleaner must empty of an expired xid; insert skips the first two, whose rows
     * committing already wrote.
     */
    private static final String[] TABLES = {"t_cbs_dtx_transaction", "t_cbs_dtx_branch", "t_cbs_dtx_logs", "t_cbs_dtx_retry_stat",
        "t_cbs_dtx_tcc_section", "t_dtx_local_tx_log", "t_dtx_local_tcc"};

    @Test
    void cleanRemovesExpiredSettledTransactionsEverywhere() throws Exception {
        // A second in-memory H2 database serves route2; DB_CLOSE_DELAY=-1 keeps it alive between
        // connections, and it only needs the local log table.
        System.setProperty("kd.db.url.route2", "jdbc:h2:mem:route2;DB_CLOSE_DELAY=-1");
        DB.execute(DBRoute.of("route2"), "CREATE TABLE IF NOT EXISTS t_dtx_local_tx_log (fid BIGINT, fxid VARCHAR(64))", null);
        String expired = aged(committed("0", "hc-1"), "route1");
        // The route key decides which database's local log table is cleaned for this xid.
        String expiredRoute2 = aged(committed("0", "hc-2"), "route2");
        String recent = committed("0", "hc-3");
        // Old but only begun, so not settled and kept.
        String unsettled = aged(begin("0"), "route1");
        // A simple transaction with a pending retry-stat row is kept despite its age.
        String simplePending = aged(pending(committed("2", "hc-4")), "route1");
        for (String table : TABLES) {
            insert(DBRoute.base, table, expired);
        }
        insert(DBRoute.of("route2"), "t_dtx_local_tx_log", expiredRoute2);

        new HistoryCleaner().clean();

        for (String table : TABLES) {
            assertNull(row("SELECT fxid FROM " + table + " WHERE fxid = ?", expired), table);
        }
        assertNull(row("SELECT fxid FROM t_cbs_dtx_transaction WHERE fxid = ?", expiredRoute2));
        assertNull(DB.query(DBRoute.of("route2"), "SELECT fxid FROM t_dtx_local_tx_log WHERE fxid = ?", new Object[] {expiredRoute2},
            rs -> rs.next() ? rs.getString(1) : null));
        for (String xid : new String[] {recent, unsettled, simplePending}) {
            assertNotNull(row("SELECT fxid FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        }
    }

    @Test
    void cleanSimpleECHistoryRemovesSettledSimpleTransactionAtOnce() throws Exception {
        String settled = committed("2", "simple-1");
        insert(DBRoute.base, "t_dtx_local_tx_log", settled);
        String pending = pending(committed("2", "simple-2"));

        // A settled simple transaction is removed at once, without aging, while one with a pending
        // retry row is left.
        HistoryCleaner.cleanSimpleECHistory(settled);
        HistoryCleaner.cleanSimpleECHistory(pending);

        assertNull(row("SELECT fxid FROM t_cbs_dtx_transaction WHERE fxid = ?", settled));
        assertNull(row("SELECT fxid FROM t_cbs_dtx_branch WHERE fxid = ?", settled));
        assertNull(row("SELECT fxid FROM t_dtx_local_tx_log WHERE fxid = ?", settled));
        assertNotNull(row("SELECT fxid FROM t_cbs_dtx_transaction WHERE fxid = ?", pending));
    }

    private static String aged(String xid, String routeKey) {
        // Ten days back puts the transaction past the age the cleaner removes; the route key is
        // rewritten so its local logs are looked up on that route.
        DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fupdate_time = DATEADD(DAY, -10, NOW()), froutekey = ? WHERE fxid = ?",
            new Object[] {routeKey, xid});
        return xid;
    }

    private static String pending(String xid) {
        // fstatus 0 with fseq 0 is the pending retry-stat shape the cleaner must leave alone.
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_retry_stat (fid, fxid, fseq, fstatus) VALUES (?, ?, 0, 0)", new Object[] {ID.genLongId(), xid});
        return xid;
    }

    private static void insert(DBRoute route, String table, String xid) {
        // Transaction and branch rows already exist from committing, so only the side tables get a
        // bare row with a new id.
        if (!table.equals("t_cbs_dtx_transaction") && !table.equals("t_cbs_dtx_branch")) {
            DB.execute(route, "INSERT INTO " + table + " (fid, fxid) VALUES (?, ?)", new Object[] {ID.genLongId(), xid});
        }
    }
}
