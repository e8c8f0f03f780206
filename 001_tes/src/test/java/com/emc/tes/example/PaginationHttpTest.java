/*
 * Holds the helpers that the HTTP pagination tests share: a request sender that sets the
 * transaction header, converters from response rows to id lists, and a poller that waits for
 * background counting and prefetching. Each test context loads employee.sql first and runs on a
 * random port.
 */
package com.emc.tes.example;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Pages the employee table through the example controller over HTTP.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Sql("/employee.sql")
public abstract class PaginationHttpTest {

    @Autowired
    TestRestTemplate rest;

    /**
     * The testransactionid header ties a request to one pagination transaction; the query string
     * is appended unchanged, so callers must pass it already formed.
     */
    ResponseEntity<List> page(String transactionId, String query) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("testransactionid", transactionId);
        return rest.exchange("/api/v10/employees?" + query, HttpMethod.GET, new HttpEntity<>(headers), List.class);
    }

    static List<Object> ids(List<Map> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    /**
     * Builds both ends inclusive, counting up or down: range(85, 76) gives 85, 84, … 76 (ten ids).
     * When from equals to, the loop does not run and the result is just [to].
     */
    static List<Object> range(int from, int to) {
        List<Object> ids = new ArrayList<>();
        for (int id = from; id != to; id += Integer.signum(to - from)) {
            ids.add(id);
        }
        ids.add(to);
        return ids;
    }

    /** Waits for the background count and prefetch, then returns the detail at that URL. */
    Map awaitDetail(String detailUrl, List<Object> cachePages) throws InterruptedException {
        Map detail = null;
        // Polls at most 100 times, 100 ms apart, so it gives up after about 10 seconds.
        for (int i = 0; i < 100; i++) {
            detail = rest.getForObject(detailUrl, Map.class);
            // The row count is also required to be nonzero, because the count runs in the
            // background and can still be 0 when the pages are already listed.
            if (cachePages.equals(detail.get("cachePages")) && !detail.get("rowCount").equals(0)) {
                break;
            }
            Thread.sleep(100);
        }
        // On timeout, this reports the last detail fetched instead of returning quietly.
        assertEquals(cachePages, detail.get("cachePages"));
        return detail;
    }
}
