/*
 * Starts the Spring Boot application, whose component scan covers the config, controller and
 * service sub-packages, and registers one shared RestTemplate bean that other beans can inject.
 */
package ec.tws2.back.lhia.coop;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class Tws2LhiaCoopApplication {

	public static void main(String[] args) {
		SpringApplication.run(Tws2LhiaCoopApplication.class, args);
	}
	
    @Bean
    public RestTemplate restTemplate() {   
       return new RestTemplate();
    }
    
}
