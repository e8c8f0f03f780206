/*
 * Serves the employee table over GET as a list of id/name maps, handing the unordered base query
 * and a row mapper to the pagination template.
 */
package com.emc.tes.example;

import com.emc.tes.dao.TesJdbcTemplate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example caller of the pagination: a controller that pages the table employee (id, name).
 */
@RestController
@RequestMapping("/api")
public class EmployeeController {

    @Autowired
    TesJdbcTemplate jdbcTemplate;

    @RequestMapping(value = "/v10/employees", method = RequestMethod.GET, produces = "application/json")
    public List<Map<String, Object>> getEmployees() {
        // The base SQL has no ORDER BY or row limit, and the call passes no parameters and no page
        // arguments. The page number, size, sort and prefetch settings that the tests send as
        // query parameters, and the transaction id header, are not arguments of this call.
        return jdbcTemplate.paginateQueryCheck("SELECT id, name FROM employee", Collections.<String, Object> emptyMap(),
                (rs, rowNum) -> {
                    // A LinkedHashMap keeps id before name in each JSON object.
                    Map<String, Object> employee = new LinkedHashMap<>();
                    employee.put("id", rs.getInt("id"));
                    employee.put("name", rs.getString("name"));
                    return employee;
                });
    }
}
