/*
 * Exposes two read-only GET endpoints over the paging state that PaginationService keeps per
 * transaction id. The first reports the row count, total pages, page size and sorted list of
 * cached page numbers. The second returns one page exactly as it sits in the cache. Neither
 * endpoint runs a query or fills the cache; a page that has not been fetched or prefetched is
 * simply absent.
 */
package com.emc.tes.controller;

import com.emc.tes.logger.TesLogger;
import com.emc.tes.service.PaginationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class PaginationController {

    private static final TesLogger LOGGER = TesLogger.getInstance(PaginationController.class.getName());

    @Autowired
    PaginationService paginationService;

    @RequestMapping(value = "/v10/pagination/{transactionId}", method = RequestMethod.GET, produces = "application/json")
    public Map<Object, Object> getPaginationDetail(@PathVariable String transactionId) {

        LOGGER.info("Entering getPaginationDetail");

        Map<Object, Object> result = new HashMap<>();

        // Each count getter returns 0 when its value is missing or not numeric, so a transaction
        // whose row count has not finished reports 0 rows and 0 pages.
        result.put("rowCount", paginationService.getRowCount(transactionId));
        result.put("totalPages", paginationService.getTotalPages(transactionId));
        result.put("pageSize", paginationService.getPageSize(transactionId));
        result.put("cachePages", paginationService.getCachedPageList(transactionId));

        LOGGER.info("Exiting getPaginationDetail");

        return result;
    }

    @RequestMapping(value = "/v10/pagination/{transactionId}/{pageNum}", method = RequestMethod.GET, produces = "application/json")
    public List getPages(@PathVariable String transactionId, @PathVariable int pageNum) {
        // Returns null when that page number is not cached for the transaction, because the cache
        // lookup yields null and the cast keeps it.
        return paginationService.getPage(transactionId, pageNum);
    }

}
