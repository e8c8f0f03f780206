/*
 * Runs PaginationService's counting, prefetching and page caching on the "paginationThreadPool"
 * executor through Spring's @Async. Because these calls go through this separate bean, Spring's
 * async proxy intercepts them; a call PaginationService made on itself would run synchronously.
 * Each method puts the transaction id into the worker thread's MDC before delegating, so the work
 * is tagged with that transaction.
 */
package com.emc.tes.service;

import java.util.Map;
import java.util.concurrent.Future;

import org.jboss.logging.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component
public class PaginationServiceProxy {

	@Autowired
	PaginationService paginationService;

	@Async("paginationThreadPool")
	public <T> Future<Integer> cacheRowCount(String transactionId, String sql, Map<String, ?> paramMap, int pageSize) {
		MDC.put("testransactionid", transactionId);
		// The count is wrapped in an already-completed AsyncResult; getPages polls the returned
		// Future with isDone rather than waiting on it.
		return new AsyncResult(paginationService.cacheRowCount(transactionId, sql, paramMap, pageSize));
	}

	@Async("paginationThreadPool")
	public <T> void prefetchPages(String transactionId, String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper,
			int pageNum, int pageSize, String sortField, int pagesToCache, PaginationService.CacheDirection cacheDirection) {
				// Set before delegating so everything logged during the prefetch carries the
				// transaction id.
				MDC.put("testransactionid", transactionId);
		paginationService.prefetchPages(transactionId, sql, paramMap, rowMapper, pageNum, pageSize, sortField, pagesToCache,
				cacheDirection);
	}

	@Async("paginationThreadPool")
	public <T> void cachePages(String transactionId, String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper,
			int[] pageNumLimit, int pageSize, String sortField) {
				MDC.put("testransactionid", transactionId);
		paginationService.cachePages(transactionId, sql, paramMap, rowMapper, pageNumLimit, pageSize, sortField);
	}

}
