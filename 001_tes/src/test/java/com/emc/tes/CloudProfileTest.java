/*
 * Starts the application under the cloud profile and checks which database and Redis settings it
 * picks up from the bound services. Each test builds its own context with a random server port and
 * closes it in try-with-resources, so contexts do not leak between tests. The tests cover three
 * cases: no service name given, a named service with pool limits, and a named service among
 * duplicates. A fourth test checks that a missing pool setting stops startup.
 */
package com.emc.tes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.CloudConnector;
import org.springframework.cloud.CloudFactory;
import org.springframework.cloud.cloudfoundry.CloudFoundryConnector;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Starts the cloud profile on the services that stubs/cloud-foundry.sh binds (the README's test command runs under it).
 */
public class CloudProfileTest {

    /**
     * Every test goes through this builder, which activates only the cloud profile and passes the
     * arguments as command-line properties.
     */
    static ConfigurableApplicationContext startCloud(String... args) {
        return new SpringApplicationBuilder(TesApplication.class).profiles("cloud").run(args);
    }

    @Test
    public void withoutServiceNameTheSingleBoundServicesAreUsed() {
        try (ConfigurableApplicationContext context = startCloud("--server.port=0")) {
            JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            // CURRENT_USER returns user@host, so "tes@%" means the connection logged in with the
            // bound service's user from any host.
            assertEquals("tes@%", jdbc.queryForObject("SELECT CURRENT_USER FROM dual", String.class));
            assertTrue(jdbc.queryForObject("SELECT @@sql_mode FROM dual", String.class).contains("ORACLE"));

            JedisConnectionFactory redis = context.getBean(JedisConnectionFactory.class);
            assertEquals(6379, redis.getPort());
            // With no pool settings given, the Redis connection factory is expected to end up with
            // a pool of at most 10 connections.
            assertEquals(10, redis.getPoolConfig().getMaxTotal());
        }
    }

    @Test
    public void namedServiceGetsThePoolLimitsAndConnectionSettings() {
        try (ConfigurableApplicationContext context = startCloud("--server.port=0", "--datasource.service-name=TeS_DB",
                "--datasource.max-pool=4")) {
            DataSource dataSource = context.getBean(DataSource.class);
            // The DataSource bean is expected to be a DelegatingDataSource around a Tomcat JDBC
            // pool; if it is not, the casts throw ClassCastException. datasource.max-pool=4 should
            // arrive as maxActive 4.
            org.apache.tomcat.jdbc.pool.DataSource pool = (org.apache.tomcat.jdbc.pool.DataSource) ((DelegatingDataSource) dataSource)
                    .getTargetDataSource();
            assertEquals(4, pool.getMaxActive());
            assertTrue(new JdbcTemplate(dataSource).queryForObject("SELECT @@sql_mode", String.class).contains("ANSI"));
        }
    }

    @Test
    public void namedServicesAreFoundAmongSeveralBoundOnes() {
        // The stand-in's services, each bound a second time as Other_<name>.
        CloudFactory cloudFactory = new CloudFactory();
        ((List<CloudConnector>) ReflectionTestUtils.getField(cloudFactory, "cloudConnectors")).add(0, new CloudFoundryConnector() {
            @Override
            protected List<Map<String, Object>> getServicesData() {
                List<Map<String, Object>> services = super.getServicesData();
                // The loop walks a copy because it adds to the list it reads from; iterating the
                // original would throw ConcurrentModificationException. Two bound services, for
                // example, become four, each with an Other_ twin.
                for (Map<String, Object> service : new ArrayList<>(services)) {
                    Map<String, Object> other = new HashMap<>(service);
                    other.put("name", "Other_" + service.get("name"));
                    services.add(other);
                }
                return services;
            }
        });
        // Initializers run before the context refreshes, so the prepared factory is registered as
        // a singleton before any bean is created.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(TesApplication.class).profiles("cloud")
                .initializers(c -> c.getBeanFactory().registerSingleton("__cloud_factory__", cloudFactory))
                .run("--server.port=0", "--datasource.service-name=TeS_DB")) {
            assertEquals("tes@%", new JdbcTemplate(context.getBean(DataSource.class)).queryForObject("SELECT CURRENT_USER", String.class));
            assertEquals(6379, context.getBean(JedisConnectionFactory.class).getPort());
        }
    }

    @Test
    public void startFailsWithoutAPoolSetting() {
        try {
            // spring.config.name=none makes Boot look for none.properties instead of the usual
            // config file, so only the command-line datasource settings apply and max-wait-time
            // stays unset. If startup succeeds anyway, fail throws an AssertionError, which the
            // catch below does not catch, so the test still fails.
            startCloud("--server.port=0", "--spring.config.name=none", "--datasource.min-pool=1", "--datasource.max-pool=2",
                    "--datasource.service-name=TeS_DB").close();
            fail("started without datasource.max-wait-time");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("datasource.max-wait-time"));
        }
    }
}
