package ec.tws2.back.lhia.coop;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/**
 * The real filter chain with JwtAuthConverter: the token's realm roles decide questionV2's and
 * generaEmb's role check.
 */
class SecurityTest extends ServiceTestBase {

    @Test
    void roleUserPassesTheRoleCheck() throws Exception {
        mvc.perform(get("/policia/generaEmb").header("Authorization", "Bearer " + token("ana", "user")))
                .andExpect(status().isOk());
    }

    @Test
    void withoutRoleUserTheRoleCheckRefuses() throws Exception {
        mvc.perform(get("/policia/generaEmb").header("Authorization", "Bearer " + token("root", "admin")))
                .andExpect(status().isForbidden());
    }

    @Test
    void withoutTokenTheRequestIsUnauthorized() throws Exception {
        mvc.perform(get("/cd/saludo1")).andExpect(status().isUnauthorized());
    }

    @Test
    void greetingWithToken() throws Exception {
        mvc.perform(get("/cd/saludo1").header("Authorization", "Bearer " + token("root", "admin")))
                .andExpect(status().isOk()).andExpect(content().string("Hola Admin"));
    }

    @Test
    void browserPreflightIsAllowed() throws Exception {
        mvc.perform(options("/ca/questionV2").header("Origin", "http://chat.example")
                        .header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isOk()).andExpect(header().string("Access-Control-Allow-Origin", "*"));
    }
}
