package ec.tws2.back.lhia.coop;

import static org.assertj.core.api.Assertions.assertThat;

import ec.tws2.back.lhia.coop.service.CopAndaluciaRepository;
import ec.tws2.back.lhia.coop.service.CopCaRepository;
import ec.tws2.back.lhia.coop.service.CopCdRepository;
import ec.tws2.back.lhia.coop.service.CopClRepository;
import ec.tws2.back.lhia.coop.service.CopCpjlRepository;
import ec.tws2.back.lhia.coop.service.CopPolRepository;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The account jobs of each cooperative, for Ana, who may send money to Luis.
 */
class CuentaTest extends ServiceTestBase {

    static final Map<String, Class<?>> REPOSITORIES = Map.of("andalucia", CopAndaluciaRepository.class, "ca", CopCaRepository.class,
            "cd", CopCdRepository.class, "cl", CopClRepository.class, "cpjl", CopCpjlRepository.class, "policia", CopPolRepository.class);
    static final String TRANSFERENCIA = "{\"persona\":\"Luis Mora\",\"monto\":50}";

    @Autowired
    ApplicationContext context;

    @TempDir
    Path carpeta;

    @BeforeEach
    void carpetas() throws Exception {
        Files.createDirectories(carpeta.resolve("tabla"));
        Files.createDirectories(carpeta.resolve("images"));
        Files.copy(Path.of("stubs/images/logo-cd-completo.PNG"), carpeta.resolve("images/logo-cd-completo.PNG"));
        Files.copy(Path.of("stubs/images/logo_lorente.png"), carpeta.resolve("images/logo_lorente.png"));
        Files.writeString(carpeta.resolve("certificado-ana.pdf"), "certificado");
        // Each cooperative's folder, which the program keeps under /opt/spring_back/lhia/policia/
        for (Map.Entry<String, Class<?>> repository : REPOSITORIES.entrySet()) {
            Object bean = context.getBean(repository.getValue());
            String campo = Arrays.stream(bean.getClass().getDeclaredFields()).map(field -> field.getName())
                    .filter(name -> name.startsWith("rutaCarpetaCertificados")).findFirst().orElseThrow();
            ReflectionTestUtils.setField(bean, campo, carpeta + "/");
        }
    }

    void cuentas(String table) {
        String insert = "insert into t_cuentas_" + table + " (id, nombre, identificacion, usuario, saldo, correo_electronico, certificado, tipo_cuenta, cuenta)"
                + " values (?, ?, ?, ?, ?, ?, ?, 'Ahorros', ?)";
        jdbc.update(insert, 1, "Ana Torres", "0102030405", "ana", 500, "ana@socios.localhost", "certificado-ana.pdf", "2200112233");
        jdbc.update(insert, 2, "Luis Mora", "0908070605", "luis", 100, "luis@socios.localhost", "certificado-luis.pdf", "2200445566");
    }

    double saldo(String table, String usuario) {
        return jdbc.queryForObject("select saldo from t_cuentas_" + table + " where usuario = ?", Double.class, usuario);
    }

    /** The mail to Ana, delivered once for each of its recipients. */
    MimeMessage correoDeAna(int destinatarios) throws Exception {
        MimeMessage[] correos = greenMail.getReceivedMessages();
        assertThat(correos).hasSize(destinatarios);
        assertThat(correos[0].getRecipients(Message.RecipientType.TO)).extracting(Object::toString).containsExactly("ana@socios.localhost");
        return correos[0];
    }

    String adjunto(MimeMessage correo) throws Exception {
        return ((MimeMultipart) correo.getContent()).getBodyPart(1).getFileName();
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void consultaDeSaldo(String prefix, String table) throws Exception {
        cuentas(table);
        assertThat(ask(prefix, "Muéstrame mi saldo")).isEqualTo("Tu saldo actualmente es de: 500.0");
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void transferenciaConOtpYMovimientos(String prefix, String table) throws Exception {
        cuentas(table);
        jdbc.update("insert into t_movimientos_" + table + " (movimiento, monto, tipo, fecha, t_cuentas_id, t_cuentas_usuario_id)"
                + " values ('Deposito', 20, 'Credito', '01/12/2026', 1, 1)");
        OpenAiHelper.completion = TRANSFERENCIA;

        assertThat(ask(prefix, "Realiza una transferencia de 50 a Luis Mora"))
                .startsWith("Agrege OTP para realizar la transferencia de 50.0 a Luis Mora portador de la cedula 0908070605");
        assertThat(ask(prefix, "1980")).startsWith("Transferencia en proceso");

        assertThat(saldo(table, "ana")).isEqualTo(450.0);
        assertThat(saldo(table, "luis")).isEqualTo(150.0);
        MimeMessage correo = correoDeAna(2);
        assertThat((String) correo.getContent()).contains("transferencia de $50.0", "0908070605");
        String hoy = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertThat(ask(prefix, "Muéstrame mis 10 últimos movimientos")).isEqualTo(
                "1: Transferencia de 50.0 dolares de tipo Debito realizada a Luis Mora el " + hoy + "\n"
                        + "2: Deposito de 20.0 dolares de tipo Credito realizada a Ana Torres el 01/12/2026\n");
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void certificadoPorCorreo(String prefix, String table) throws Exception {
        cuentas(table);
        assertThat(ask(prefix, "Envíame mi certificado de cuenta activa"))
                .isEqualTo("Tu Certificado de Cuenta Activa fue enviado a tu correo electrónico");
        assertThat(adjunto(correoDeAna(1))).isEqualTo("certificado-ana.pdf");
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void transferenciaRechazada(String prefix, String table) throws Exception {
        cuentas(table);
        OpenAiHelper.completion = "{\"persona\":\"Ana Torres\",\"monto\":50}";
        assertThat(ask(prefix, "Realiza una transferencia de 50 a Ana Torres")).startsWith("No puede realizar la transferencia");
        OpenAiHelper.completion = "{\"persona\":\"Pedro Paez\",\"monto\":50}";
        assertThat(ask(prefix, "Realiza una transferencia de 50 a Pedro Paez")).isEqualTo("Podrías amplicar la pregunta");
        assertThat(saldo(table, "ana")).isEqualTo(500.0);
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cl,cl", "policia,pol" })
    void otpIncorrecto(String prefix, String table) throws Exception {
        cuentas(table);
        OpenAiHelper.completion = TRANSFERENCIA;
        ask(prefix, "Realiza una transferencia de 50 a Luis Mora");
        assertThat(ask(prefix, "1234")).isEqualTo("El otp ingresado es incorrecto");
        assertThat(saldo(table, "ana")).isEqualTo(500.0);
    }

    @ParameterizedTest
    @ValueSource(strings = { "cd", "cpjl" })
    void tablaDeAmortizacionPorCorreo(String prefix) throws Exception {
        cuentas(prefix);
        OpenAiHelper.completion = "{\"monto\":5000,\"interesAnual\":15.25,\"plazoMeses\":12}";
        assertThat(ask(prefix, "Quiero un crédito de consumo de 5000 a 12 meses"))
                .isEqualTo("Tabla de Amortización Enviada a su correo electrónico");
        assertThat(carpeta.resolve("tabla/TablaAmortizacion-ana.pdf")).isNotEmptyFile();
        assertThat(adjunto(correoDeAna(1))).isEqualTo("TablaAmortizacion-ana.pdf");
    }

    @ParameterizedTest
    @ValueSource(strings = { "cd", "cpjl" })
    void creditoSinPlazo(String prefix) throws Exception {
        cuentas(prefix);
        OpenAiHelper.completion = "{\"monto\":5000,\"interesAnual\":15.25,\"plazoMeses\":0}";
        assertThat(ask(prefix, "Quiero un crédito de consumo de 5000")).isEqualTo("Falta el Plazo del Crédito ingreselo por favor");
        assertThat(carpeta.resolve("tabla/TablaAmortizacion-ana.pdf")).doesNotExist();
    }
}
