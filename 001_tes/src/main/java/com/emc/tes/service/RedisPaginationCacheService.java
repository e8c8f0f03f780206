/*
 * Redis-backed PaginationCacheService, used when pagination.cache is "redis" or not set. Each
 * transaction is a single Redis hash keyed by the transaction id, with field names such as
 * "pageSize", "rowCount" or page numbers. put and get reset a 30-minute expiry on the whole hash,
 * so all of a transaction's data lives and expires together. isKeyExists and getCachedPageList
 * read without extending the expiry.
 */
package com.emc.tes.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "pagination.cache", havingValue = "redis", relaxedNames = true, matchIfMissing = true)
public class RedisPaginationCacheService implements PaginationCacheService {

    @Resource(name="redisTemplate")
    private RedisTemplate<String, byte[]> template;

    @PostConstruct
    public void setKeySerializers(){
        // Keys and hash fields are written as plain strings, so page fields are stored as text
        // such as "3" and read back as strings in getCachedPageList.
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
    }

    @Override
    public void put(String transactionId, String field, Object value){
        template.opsForHash().put(transactionId, field, value);
        // The expiry is set after the write because Redis applies EXPIRE only to a key that
        // already exists.
        template.expire(transactionId,30, TimeUnit.MINUTES);
    }

    @Override
    public Object get(String transactionId, String field){
        // Each read extends the whole transaction's lifetime by another 30 minutes.
        template.expire(transactionId,30, TimeUnit.MINUTES);
        return template.opsForHash().get(transactionId, field);
    }

    @Override
    public boolean isKeyExists(String key, String field){
        return template.opsForHash().hasKey(key,field);
    }

    @Override
    public List<Integer> getCachedPageList(String transactionId){

        List<Integer> cachePages = new ArrayList<>();

        for(Object obj : template.opsForHash().keys(transactionId)){
            // Only numeric field names are pages: fields "transactionId", "pageSize", "1" and "2"
            // give [1, 2].
            if(NumberUtils.isNumber(obj.toString())){
                cachePages.add(new Integer(obj.toString()));
            }
        }

        Collections.sort(cachePages);

        return cachePages;
    }

}
