/*
 * Builds Spring Cloud connector beans for the cloud profile: a pooled relational DataSource and a
 * pooled Redis connection factory, both sized from the same datasource properties. The DataSource
 * binds to the configured service name, or to the single bound relational service when that name
 * is empty.
 */
package com.emc.tes.util;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.config.java.AbstractCloudConfig;
import org.springframework.cloud.service.PooledServiceConnectorConfig;
import org.springframework.cloud.service.relational.DataSourceConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@Profile("cloud")
public class DataSourceCloudConfig extends AbstractCloudConfig {
	   
	/**
	 * Pool sizes and wait time are shared by both beans below, so changing them resizes the
	 * relational and Redis pools together.
	 */
	@Value("${datasource.min-pool}")
	private int minPool;
	
	@Value("${datasource.max-pool}")
	private int maxPool;
	
	@Value("${datasource.service-name}")
	private String serviceName;
	
	@Value("${datasource.max-wait-time}")
	private int maxWaitTime;
	 
	@Bean
	public DataSource dataSource() {
		DataSource dataSource;
		
		// A null or empty name takes the default branch; any other value must match a bound
		// service.
		if(serviceName!=null && !serviceName.equals("")) {
						
			PooledServiceConnectorConfig.PoolConfig poolConfig = new PooledServiceConnectorConfig.PoolConfig(minPool, maxPool, maxWaitTime);
			
			System.out.println("Intial : "+poolConfig.getInitialSize());
			// Semicolon-separated driver properties: ANSI session SQL mode and UTF-8 character
			// encoding.
			DataSourceConfig.ConnectionConfig connectionConfig = new DataSourceConfig.ConnectionConfig("sessionVariables=sql_mode='ANSI';characterEncoding=UTF-8");

			DataSourceConfig serviceConfig = new DataSourceConfig(poolConfig, connectionConfig);    		
			
			dataSource = connectionFactory().dataSource(serviceName, serviceConfig);
		} else {
			// Default connection when no service name is set; it needs exactly one bound
			// relational service.
			dataSource = connectionFactory().dataSource();
		}
		return dataSource;
	}
	
	@Bean
    public RedisConnectionFactory redisConnectionFactory() {
        PooledServiceConnectorConfig.PoolConfig poolConfig = new PooledServiceConnectorConfig.PoolConfig(minPool, maxPool, maxWaitTime);
        PooledServiceConnectorConfig pooledServiceConnectorConfig = new PooledServiceConnectorConfig(poolConfig);
        // Redis binds by a fixed service name, not by a property.
        return connectionFactory().redisConnectionFactory("TeS_Redis",pooledServiceConnectorConfig);
    }
	
}
