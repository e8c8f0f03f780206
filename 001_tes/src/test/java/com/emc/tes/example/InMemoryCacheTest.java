/*
 * Runs the shared HTTP pagination setup with the in-memory cache selected and checks that each
 * transaction's detail lists only the pages cached for it.
 */
package com.emc.tes.example;

import static org.junit.Assert.assertTrue;

import com.emc.tes.service.LocalPaginationCacheService;
import com.emc.tes.service.PaginationCacheService;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "pagination.cache=in-memory")
public class InMemoryCacheTest extends PaginationHttpTest {

    @Autowired
    PaginationCacheService cacheService;

    @Test
    public void inMemoryCacheListsOnlyTheTransactionsOwnPages() throws Exception {
        // The property must switch the cache bean to the local implementation; otherwise this test
        // would exercise a different cache.
        assertTrue(cacheService instanceof LocalPaginationCacheService);
        page("mem10", "pagenum=9&pagesToCache=+1");
        awaitDetail("/api/v10/pagination/mem10", Arrays.asList(9, 10));
        // mem1 is paged after mem10, so a cache that mixed the two transactions would list 9 and
        // 10 here as well as 1 and 2.
        page("mem1", "pagenum=1&pagesToCache=+1");
        awaitDetail("/api/v10/pagination/mem1", Arrays.asList(1, 2));
    }
}
