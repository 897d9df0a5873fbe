package ec.tws2.back.lhia.coop;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The whole service on H2, with the sign-in server's key made here, the OpenAI calls answered by
 * OpenAiHelper and the mail received by GreenMail.
 */
@SpringBootTest
@AutoConfigureMockMvc
@Import(ServiceTestBase.SignInKey.class)
abstract class ServiceTestBase {

    static final RSAKey KEY;
    static {
        try {
            KEY = new RSAKeyGenerator(2048).generate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Autowired
    MockMvc mvc;

    @Autowired
    JdbcTemplate jdbc;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:h2:mem:lhia;DB_CLOSE_DELAY=-1");
        registry.add("spring.datasource.username", () -> "sa");
        registry.add("spring.datasource.password", () -> "");
        registry.add("openai.url", () -> OpenAiHelper.url("/embeddings"));
        registry.add("openai.urlAnswer2", () -> OpenAiHelper.url("/chat"));
        registry.add("openai.urlAnswer3", () -> OpenAiHelper.url("/completions"));
    }

    @TestConfiguration
    static class SignInKey {
        @Bean
        JwtDecoder jwtDecoder() throws Exception {
            return NimbusJwtDecoder.withPublicKey(KEY.toRSAPublicKey()).build();
        }
    }

    @BeforeEach
    void emptyTablesAndMailServer() {
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        System.setProperty("mail.from", "asistente@lhia.localhost");
        for (String coop : List.of("a", "ca", "cb", "cd", "cl", "cpjl", "pol")) {
            jdbc.update("delete from t_movimientos_" + coop);
            jdbc.update("delete from t_cuentas_" + coop);
        }
        for (String coop : List.of("a", "ca", "cb", "cd", "cl", "padre_julian_lorente", "pol")) {
            jdbc.update("delete from t_seccion_documento_" + coop);
            jdbc.update("delete from t_documento_" + coop);
        }
    }

    /** A token that the sign-in server would sign for the user with these realm roles. */
    static String token(String user, String... roles) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(user).claim("preferred_username", user)
                .claim("realm_access", Map.of("roles", List.of(roles)))
                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).keyID(KEY.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(KEY));
        return jwt.serialize();
    }

    /** Ana's question to the cooperative's assistant, and its answer. */
    String ask(String prefix, String question) throws Exception {
        return ask("ana", prefix, question);
    }

    /** The member's question to the cooperative's assistant, and its answer. */
    String ask(String user, String prefix, String question) throws Exception {
        String body = new JSONObject().put("question", question).put("lstConversation", new JSONArray()).put("user", user).toString();
        String answer = mvc.perform(post("/" + prefix + "/questionV2").header("Authorization", "Bearer " + token(user, "user"))
                        .contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return new JSONObject(answer).getString("respuesta");
    }
}
