/*
 * A NamedParameterJdbcTemplate bean over the application DataSource. paginateQueryCheck hands a
 * query to PaginationService for paged, cached execution, and PaginationService in turn runs its
 * paged SQL through this template's query methods.
 */
package com.emc.tes.dao;

import com.emc.tes.service.PaginationService;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class TesJdbcTemplate extends NamedParameterJdbcTemplate {

    @Autowired
    PaginationService paginationService;

    @Autowired
    public TesJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    public <T> List<T> paginateQueryCheck(String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper)
            throws DataAccessException {
        // Page number, page size, sort and prefetch settings are not passed here; getPages reads
        // them from the current HTTP request.
        return paginationService.getPages(sql,paramMap,rowMapper);
    }

    public String test(){
        return null;
    }
}
