/*
 * Configures a stateless OAuth2 resource server: bearer JWTs are validated, jwtAuthConverter maps
 * each token to authorities, and URL rules decide access before any controller runs.
 * @EnableMethodSecurity turns on the @PreAuthorize checks that the controllers add on top of these
 * rules.
 */
package ec.tws2.back.lhia.coop.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {    
    /**
     * Role names are written without the ROLE_ prefix because hasRole and hasAnyRole add it, so
     * the granted authorities must read ROLE_admin and ROLE_user.
     */
    public static final String  ADMIN = "admin";
    public static final String USER = "user";
    private final JwtAuthConverter jwtAuthConverter;

    public SecurityConfig(JwtAuthConverter jwtAuthConverter) {
        this.jwtAuthConverter = jwtAuthConverter;
    }
    
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception{ 
    	
    	// Rules are tried in order and the first match wins, so anyRequest().authenticated() must
    	// stay last.
    	http
    		.authorizeHttpRequests()
    		.requestMatchers(HttpMethod.GET, "/crea/saludo3", "/crea/saludo3/**")
    		.permitAll()
    		.requestMatchers(HttpMethod.GET, "/crea/saludo1/")
    		.hasRole(ADMIN)
    		.requestMatchers(HttpMethod.GET, "/crea/saludo2/")
    		.hasAnyRole(ADMIN ,USER)
    		.anyRequest()
    		.authenticated()
    		;        
        
        http
            .oauth2ResourceServer()
                .jwt() 
                .jwtAuthenticationConverter(jwtAuthConverter)
            ;
        // Lets a browser's preflight reach the @CrossOrigin settings of the controllers.
        http.cors();
        // No session is created, so every request is authenticated from its own bearer token.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
        return http.build();
    }        
}
