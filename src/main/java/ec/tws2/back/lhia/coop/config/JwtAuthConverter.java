/*
 * Spring Security hands each incoming bearer JWT to convert and gets back an authentication
 * carrying that JWT, the authorities built from one claim and the principal name taken from
 * another.
 */
package ec.tws2.back.lhia.coop.config;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Turns the sign-in server's JWT into an authentication: each realm role of the token
 * (realm_access.roles) becomes a ROLE_&lt;role&gt; authority, and the user's name is its
 * preferred_username.
 */
@Component
public class JwtAuthConverter implements Converter<Jwt, AbstractAuthenticationToken> {

    @Override
    public AbstractAuthenticationToken convert(Jwt jwt) {
        Map<String, Object> realmAccess = jwt.getClaimAsMap("realm_access");
        // A token without realm_access gives null roles here, and that ends as an empty authority
        // list.
        Object roles = realmAccess == null ? null : realmAccess.get("roles");
        // Only a collection is mapped, each element prefixed as it is, so ["admin","cajero"]
        // becomes ROLE_admin and ROLE_cajero; a claim of any other shape grants no authorities.
        List<GrantedAuthority> authorities = roles instanceof Collection<?> names
                ? names.stream().<GrantedAuthority>map(role -> new SimpleGrantedAuthority("ROLE_" + role)).toList()
                : List.of();
        return new JwtAuthenticationToken(jwt, authorities, jwt.getClaimAsString("preferred_username"));
    }
}
