/*
 * Starts the full application on a random port and checks that the pagination endpoint, the
 * service proxy and the pagination thread pool work together. An unknown transaction id is read
 * first, then a three-row count is cached through the proxy and read back over HTTP.
 */
package com.emc.tes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.tes.service.PaginationServiceProxy;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class TesApplicationTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    PaginationServiceProxy proxy;

    @Autowired
    ThreadPoolTaskExecutor paginationThreadPool;

    @Test
    public void startsWithItsBeansJoined() throws Exception {
        // A transaction id that was never paged yields a detail with row count 0 and no cached
        // pages rather than an error.
        Map detail = rest.getForObject("/api/v10/pagination/start-unknown", Map.class);
        assertEquals(0, detail.get("rowCount"));
        assertEquals(Collections.emptyList(), detail.get("cachePages"));

        // The proxy runs the service's row count on the pagination pool, through TesJdbcTemplate and the cache.
        assertEquals(3, (int) proxy.cacheRowCount("start-tx", "SELECT 1 FROM dual UNION ALL SELECT 2 FROM dual UNION ALL SELECT 3 FROM dual",
                Collections.<String, Object> emptyMap(), 2).get());
        // Three rows at page size 2 give ceil(3/2) = 2 total pages.
        assertEquals(2, rest.getForObject("/api/v10/pagination/start-tx", Map.class).get("totalPages"));
        // The calls to get() above block until the future completes, so at least one task must
        // already have finished on the pagination pool.
        assertTrue(paginationThreadPool.getThreadPoolExecutor().getCompletedTaskCount() > 0);
    }
}
