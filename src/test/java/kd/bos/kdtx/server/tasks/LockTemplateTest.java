/*
 * Tests LockTemplate, whose run takes a Redis lock under the lock key and calls execute once per
 * account in kd.accounts with that account's request context bound. The anonymous task records
 * accountId@tenantId per call and throws for account 1000, so the tests can check call order, that
 * one failure does not stop the rest, lock release, and skipping when the key is already held.
 */
package kd.bos.kdtx.server.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.server.KdtxTestSupport;
import kd.bos.kdtx.server.tasks.template.LockTemplate;
import redis.clients.jedis.Jedis;

class LockTemplateTest extends KdtxTestSupport {

    private static final String LOCK_KEY = "kdtx_test_lock";

    /**
     * One entry per execute call, in call order; each test gets its own list.
     */
    private final List<String> runs = new ArrayList<>();

    private final LockTemplate task = new LockTemplate() {
        {
            setLockKey(LOCK_KEY);
            setThreadName(Thread.currentThread().getName());
        }

        @Override
        protected void execute() {
            runs.add(RequestContext.get().getAccountId() + "@" + RequestContext.get().getTenantId());
            if ("1000".equals(RequestContext.get().getAccountId())) {
                throw new IllegalStateException("account 1000 unreachable");
            }
        }
    };

    @AfterEach
    void restoreAccounts() {
        // Restores the one-account setting after each test, since tests here replace or clear the
        // property.
        System.setProperty("kd.accounts", "1001@tenant1");
    }

    @Test
    void runsOncePerAccountAndReleasesLock() throws Exception {
        System.setProperty("kd.accounts", "1001@tenant1,1002@tenant2");
        try (Jedis jedis = new Jedis(URI.create(redisUrl()))) {
            task.run();
            assertEquals(List.of("1001@tenant1", "1002@tenant2"), runs);
            // The lock key is gone after the run, so the lock was released.
            assertNull(jedis.get(LOCK_KEY));
        }
    }

    @Test
    void failingAccountDoesNotSkipTheRest() throws Exception {
        System.setProperty("kd.accounts", "1000@tenant0,1001@tenant1");
        redisUrl();
        // The exception for account 1000 is swallowed and the next account still runs.
        task.run();
        assertEquals(List.of("1000@tenant0", "1001@tenant1"), runs);
    }

    @Test
    void lockHeldElsewhereSkipsRun() throws Exception {
        try (Jedis jedis = new Jedis(URI.create(redisUrl()))) {
            // A value already under the key makes run skip every account and leave the holder's
            // value untouched.
            jedis.set(LOCK_KEY, "other-host");
            task.run();
            assertTrue(runs.isEmpty());
            assertEquals("other-host", jedis.get(LOCK_KEY));
            jedis.del(LOCK_KEY);
        }
    }

    @Test
    void unreadableAccountsEndRunQuietly() throws Exception {
        // Without kd.accounts the account lookup throws; run ends without calling execute and
        // leaves no lock behind.
        System.clearProperty("kd.accounts");
        try (Jedis jedis = new Jedis(URI.create(redisUrl()))) {
            task.run();
            assertTrue(runs.isEmpty());
            assertNull(jedis.get(LOCK_KEY));
        }
    }
}
