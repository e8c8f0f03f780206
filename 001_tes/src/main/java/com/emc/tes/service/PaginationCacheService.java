/*
 * Per-transaction field store for paging settings, counts and pages keyed by page number; selected
 * by pagination.cache.
 */
package com.emc.tes.service;

import java.util.List;

public interface PaginationCacheService {

	public void put(String transactionId, String field, Object value);

	public Object get(String transactionId, String field);

	public boolean isKeyExists(String transactionId, String field);

	public List<Integer> getCachedPageList(String transactionId);
}
