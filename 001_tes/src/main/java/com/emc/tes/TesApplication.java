/*
 * Starts the Spring Boot application with asynchronous method execution enabled and publishes one
 * executor bean for pagination work, whose threads are named with a "pagination-" prefix so they
 * stand apart from other threads in logs and thread dumps.
 */
package com.emc.tes;

import java.util.concurrent.Executor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@SpringBootApplication
@EnableAsync
public class TesApplication {

    public static void main(String[] args) {
        SpringApplication.run(TesApplication.class, args);
    }

    @Bean
    public Executor paginationThreadPool() {
        // Only the thread name prefix is set, so pool size and queue keep the
        // ThreadPoolTaskExecutor defaults; Spring calls initialize on the bean after it is
        // returned, so it needs no explicit start.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("pagination-");
        return executor;
    }
}
