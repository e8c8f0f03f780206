/*
 * Pages the employee table over HTTP and checks page contents, count headers, cached-page details,
 * and reading the cache from a second application instance. The expected ids fit a table of 95
 * rows with ids 1 to 95.
 */
package com.emc.tes.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.emc.tes.TesApplication;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class PaginationTest extends PaginationHttpTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own transaction id
     * and detail URL.
     */
    final String transactionId = "pt-" + UUID.randomUUID();

    final String detailUrl = "/api/v10/pagination/" + transactionId;

    @Test
    public void pagesKeepTheFirstCallsPageSizeAndSortAndGetTheCountHeaders() throws Exception {
        // Page 2 of size 10 sorted by id descending: page 1 holds 95 to 86, so page 2 holds 85 to
        // 76.
        ResponseEntity<List> first = page(transactionId, "pagenum=2&pageSize=10&sort=-id&pagesToCache=+1");
        assertEquals(range(85, 76), ids(first.getBody()));
        awaitDetail(detailUrl, Arrays.asList(2, 3));

        // The size 5 and the ascending sort are ignored. Page 5 under the first call's size 10 and
        // descending sort starts at 95 - 40 = 55, giving 55 to 46.
        ResponseEntity<List> later = page(transactionId, "pagenum=5&pageSize=5&sort=id&pagesToCache=+1&needRowCount=true");
        assertEquals(range(55, 46), ids(later.getBody()));
        assertEquals("95", later.getHeaders().getFirst("rowCount"));
        // totalPages is ceil(95 / 10) = 10.
        assertEquals("10", later.getHeaders().getFirst("totalPages"));

        // Without needRowCount, the count headers are left out.
        assertNull(page(transactionId, "pagenum=5").getHeaders().getFirst("rowCount"));
    }

    @Test
    public void detailGivesTheCountsAndTheCachedPages() throws Exception {
        // pagesToCache=-2 prefetches the two pages before page 4, so pages 2, 3 and 4 are cached;
        // 95 rows at size 20 make ceil(95 / 20) = 5 pages.
        page(transactionId, "pagenum=4&pageSize=20&pagesToCache=-2");
        Map detail = awaitDetail(detailUrl, Arrays.asList(2, 3, 4));
        assertEquals(95, detail.get("rowCount"));
        assertEquals(5, detail.get("totalPages"));
        assertEquals(20, detail.get("pageSize"));
    }

    @Test
    public void cachedPageGivesAPrefetchedPage() throws Exception {
        page(transactionId, "pagenum=2&sort=-id&pagesToCache=+1");
        awaitDetail(detailUrl, Arrays.asList(2, 3));
        // Page 3 at the default size 10, sorted descending, holds 75 to 66.
        assertEquals(range(75, 66), ids(rest.getForObject(detailUrl + "/3", List.class)));
    }

    @Test
    public void redisCacheIsReadByAnotherInstanceBeforeItsFirstPut() throws Exception {
        page(transactionId, "pagenum=1&pagesToCache=+1");
        awaitDetail(detailUrl, Arrays.asList(1, 2));

        // A second application on its own random port reads the same transaction before it has
        // stored anything itself. It sees the first instance's count of 95 and page 2 in ascending
        // order, 11 to 20.
        try (ConfigurableApplicationContext other = new SpringApplicationBuilder(TesApplication.class).run("--server.port=0")) {
            String otherUrl = "http://localhost:" + other.getEnvironment().getProperty("local.server.port") + detailUrl;
            assertEquals(95, awaitDetail(otherUrl, Arrays.asList(1, 2)).get("rowCount"));
            assertEquals(range(11, 20), ids(rest.getForObject(otherUrl + "/2", List.class)));
        }
    }

    @Test
    public void requestWithoutTransactionIdFails() {
        // A request without the transaction header is expected to fail with HTTP 500.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.getForEntity("/api/v10/employees", String.class).getStatusCode());
    }
}
