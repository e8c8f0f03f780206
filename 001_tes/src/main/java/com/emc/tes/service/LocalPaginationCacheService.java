/*
 * In-memory PaginationCacheService, active only when the pagination.cache property is "in-memory".
 * All transactions share one static Guava cache, and each field is stored as a flat entry keyed
 * "transactionId::field". Each entry expires on its own 30 minutes after it was last read or
 * written, so a transaction's settings and pages can expire at different times.
 */
package com.emc.tes.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "pagination.cache", havingValue = "in-memory", relaxedNames = true, matchIfMissing = false)
public class LocalPaginationCacheService implements PaginationCacheService {

    private static final Cache<Object, Object> cache = CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.MINUTES).build();

    @Override
    public void put(String transactionId, String field, Object value) {
        cache.put(transactionId + "::" + field, value);
    }

    @Override
    public Object get(String transactionId, String field) {
        return cache.getIfPresent(transactionId + "::" + field);
    }

    @Override
    public boolean isKeyExists(String transactionId, String field) {
        // Guava caches reject null values, so a non-null lookup means the entry is present.
        return cache.getIfPresent(transactionId + "::" + field) != null;
    }

    @Override
    public List<Integer> getCachedPageList(String transactionId){
        List<Integer> cachePages = new ArrayList<>();

        for(Object o : cache.asMap().keySet()){
            System.out.println("cache key" + o.toString());
            // The "::" in the prefix keeps transaction "ab" from matching keys of "ab2", since
            // "ab2::1" does not start with "ab::".
            if(o instanceof String && o.toString().startsWith(transactionId + "::")) {
                String[] arr = o.toString().split("::");
                // Only numeric field names are page numbers: "t1::3" adds 3, while "t1::pageSize"
                // and "t1::rowCount" are skipped.
                if(arr.length > 1 && NumberUtils.isNumber(arr[1]))
                {
                    System.out.println("session page key : " + arr[1]);
                    cachePages.add(new Integer(arr[1]));
                }

            }
        }

        // The cache's key set has no useful order, so page numbers are sorted ascending before
        // returning.
        Collections.sort(cachePages);

        return cachePages;
    }

}
