/*
 * Unit-tests the pagination service helpers directly, without a Spring context: parsing of sort
 * strings, predicting which pages to prefetch, grouping pages into ranges, and building the paged
 * SQL.
 */
package com.emc.tes.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.tes.service.PaginationService.CacheDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class PaginationServiceTest {

    final PaginationService service = new PaginationService();

    @Test
    public void sortStringTakesPlainColumnsAscendingOrDescending() {
        assertEquals(" ORDER BY name ASC", service.getSortString("name"));
        assertEquals(" ORDER BY id DESC, name ASC", service.getSortString("-id,name"));
        // Each comma-separated entry is kept only if it is a plain column with an optional minus
        // sign. "name;DROP TABLE x" and "upper(name)" are dropped, so only id DESC survives.
        assertEquals(" ORDER BY id DESC", service.getSortString("-id,name;DROP TABLE x,upper(name)"));
        // When no entry is valid, the result is empty rather than a bare ORDER BY.
        assertEquals("", service.getSortString("1=1 --"));
        assertEquals("", service.getSortString(" "));
        assertEquals("", service.getSortString(null));
    }

    @Test
    public void predictedPagesStayWithinBoundsAndSkipCachedPages() {
        PaginationCacheService cache = new LocalPaginationCacheService();
        // The cache is injected by reflection because the service is built with new and has no
        // container to wire it.
        ReflectionTestUtils.setField(service, "paginationCacheService", cache);
        // Page 3 is marked as cached, so the predictions below leave it out.
        cache.put("predict", "3", new ArrayList<>());

        // Forward from page 1 with count 3 covers pages 2, 3 and 4; page 3 is cached, so only 2
        // and 4 remain.
        assertEquals(Arrays.asList(2, 4), service.predictPageLimits("predict", 1, 3, 10, CacheDirection.FORWARD));
        assertEquals(Arrays.asList(), service.predictPageLimits("predict", 10, 3, 10, CacheDirection.FORWARD));
        // Backward from page 1 has no page below 1, so the result is empty; forward from page 10,
        // the last of 10 pages, is empty for the same reason.
        assertEquals(Arrays.asList(), service.predictPageLimits("predict", 1, 3, 10, CacheDirection.BACKWARD));
        assertEquals(Arrays.asList(9, 8, 7), service.predictPageLimits("predict", 10, 3, 10, CacheDirection.BACKWARD));
        assertEquals(Arrays.asList(2), service.predictPageLimits("predict", 1, 2, 10, CacheDirection.BOTH));
        assertEquals(Arrays.asList(6, 4, 7, 8), service.predictPageLimits("predict", 5, 4, 10, CacheDirection.BOTH));
        // From the last page, BOTH can only go down, giving 9 and 8.
        assertEquals(Arrays.asList(9, 8), service.predictPageLimits("predict", 10, 2, 10, CacheDirection.BOTH));
    }

    @Test
    public void splitPagesJoinsNeighbourPagesIntoRanges() {
        // The input is unsorted; the expected ranges are runs of consecutive pages in ascending
        // order: 1 to 3, 5 alone, and 7 to 8.
        List<int[]> ranges = service.splitPages(new ArrayList<>(Arrays.asList(8, 1, 2, 3, 5, 7)), 2);
        assertEquals(3, ranges.size());
        assertArrayEquals(new int[] { 1, 3 }, ranges.get(0));
        assertArrayEquals(new int[] { 5, 5 }, ranges.get(1));
        assertArrayEquals(new int[] { 7, 8 }, ranges.get(2));
    }

    @Test
    public void paginationSqlLimitsTheRowsToThePages() {
        // With page size 10, pages 3 to 4 cover rows 21 to 40, so the inner ROWNUM limit is 40 and
        // the outer filter is rn > 20. The sort is appended to the base query inside the
        // subqueries.
        String sql = service.getPaginationSQL("SELECT id FROM employee", 3, 4, 10, "-id");
        assertTrue(sql, sql.contains("SELECT id FROM employee ORDER BY id DESC ) temp where ROWNUM <= 40 ) WHERE rn > 20"));
    }
}
