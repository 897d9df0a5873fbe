/*
 * Drives each cooperative's account features through ask, as Ana unless another user is given. It
 * uses two seeded accounts, completions scripted through OpenAiHelper.completion and the GreenMail
 * server that receives the mails. Before each test, every repository's certificate folder is
 * pointed at a temporary folder, so generated PDFs and attachments can be checked there. Transfers
 * take two questions: the first sends an OTP mail, and sending that code back moves the money. The
 * tests also show that nothing changes when the code is wrong, the amount is too high or the
 * confirmation mail cannot be sent.
 */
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

    /**
     * The prefix in each map entry names the repository bean whose folder field is redirected;
     * prefix cb has no entry.
     */
    static final Map<String, Class<?>> REPOSITORIES = Map.of("andalucia", CopAndaluciaRepository.class, "ca", CopCaRepository.class,
            "cd", CopCdRepository.class, "cl", CopClRepository.class, "cpjl", CopCpjlRepository.class, "policia", CopPolRepository.class);
    /**
     * The completion that the stub returns for a transfer request: fifty to Luis Mora.
     */
    static final String TRANSFERENCIA = "{\"persona\":\"Luis Mora\",\"monto\":50}";

    @Autowired
    ApplicationContext context;

    @TempDir
    Path carpeta;

    /**
     * The tabla and images subfolders and the two logo copies are needed by the amortization
     * tests. The certificate file exists only for Ana, whose certificate is the one mailed.
     */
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
            // The first declared field whose name starts with rutaCarpetaCertificados is used.
            // orElseThrow fails the setup when a bean has no such field.
            String campo = Arrays.stream(bean.getClass().getDeclaredFields()).map(field -> field.getName())
                    .filter(name -> name.startsWith("rutaCarpetaCertificados")).findFirst().orElseThrow();
            // The value ends in a slash, as the folder path it replaces does.
            ReflectionTestUtils.setField(bean, campo, carpeta + "/");
        }
    }

    /**
     * Ana is account 1 with 500 and Luis is account 2 with 100. Both are savings accounts, and
     * each has its own mail address and certificate name.
     */
    void cuentas(String table) {
        String insert = "insert into t_cuentas_" + table + " (id, nombre, identificacion, usuario, saldo, correo_electronico, certificado, tipo_cuenta, cuenta)"
                + " values (?, ?, ?, ?, ?, ?, ?, 'Ahorros', ?)";
        jdbc.update(insert, 1, "Ana Torres", "0102030405", "ana", 500, "ana@socios.localhost", "certificado-ana.pdf", "2200112233");
        jdbc.update(insert, 2, "Luis Mora", "0908070605", "luis", 100, "luis@socios.localhost", "certificado-luis.pdf", "2200445566");
    }

    double saldo(String table, String usuario) {
        return jdbc.queryForObject("select saldo from t_cuentas_" + table + " where usuario = ?", Double.class, usuario);
    }

    /** The last mail to Ana, of all those delivered (a mail once for each of its recipients). */
    MimeMessage correoDeAna(int entregas) throws Exception {
        // GreenMail keeps one message per delivered recipient, so entregas counts copies as well
        // as mails.
        MimeMessage[] correos = greenMail.getReceivedMessages();
        assertThat(correos).hasSize(entregas);
        assertThat(correos[entregas - 1].getRecipients(Message.RecipientType.TO)).extracting(Object::toString).containsExactly("ana@socios.localhost");
        return correos[entregas - 1];
    }

    /** The OTP that the last OTP mail to the address brings. */
    String otp(String correo) throws Exception {
        // Every message is scanned and the last OTP mail to the address wins; the method returns
        // null if there is none.
        String codigo = null;
        for (MimeMessage mensaje : greenMail.getReceivedMessages()) {
            if (mensaje.getSubject().startsWith("OTP") && mensaje.getRecipients(Message.RecipientType.TO)[0].toString().equals(correo)) {
                // The greedy pattern removes everything up to the last colon and space in the
                // line, so "Codigo: 1234" becomes "1234".
                codigo = ((String) mensaje.getContent()).replaceAll(".*: ", "").trim();
            }
        }
        return codigo;
    }

    String adjunto(MimeMessage correo) throws Exception {
        // Part 0 is the text and part 1 the file, the order in which EnvioCorreo.fnNotificar
        // builds the multipart.
        return ((MimeMultipart) correo.getContent()).getBodyPart(1).getFileName();
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void consultaDeSaldo(String prefix, String table) throws Exception {
        cuentas(table);
        // The balance is printed as a double, so Ana's 500 appears as 500.0.
        assertThat(ask(prefix, "Muéstrame mi saldo")).isEqualTo("Tu saldo actualmente es de: 500.0");
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void transferenciaConOtpYMovimientos(String prefix, String table) throws Exception {
        cuentas(table);
        // One earlier credit on Ana's account 1, used to check how it is listed next to the new
        // transfer.
        jdbc.update("insert into t_movimientos_" + table + " (movimiento, monto, tipo, fecha, t_cuentas_id, t_cuentas_usuario_id)"
                + " values ('Deposito', 20, 'Credito', '01/12/2026', 1, 1)");
        OpenAiHelper.completion = TRANSFERENCIA;

        assertThat(ask(prefix, "Realiza una transferencia de 50 a Luis Mora"))
                .startsWith("Agrege OTP para realizar la transferencia de 50.0 a Luis Mora portador de la cedula 0908070605")
                .endsWith("El OTP fue enviado a su correo electrónico");
        // A code that was not mailed must not complete the transfer.
        assertThat(ask(prefix, "1980")).doesNotStartWith("Transferencia en proceso");
        assertThat(ask(prefix, otp("ana@socios.localhost"))).startsWith("Transferencia en proceso");

        // 500 − 50 leaves Ana 450, and 100 + 50 gives Luis 150.
        assertThat(saldo(table, "ana")).isEqualTo(450.0);
        assertThat(saldo(table, "luis")).isEqualTo(150.0);
        // The OTP, then the transfer's mail to Ana and its copy
        MimeMessage correo = correoDeAna(3);
        assertThat((String) correo.getContent()).contains("transferencia de $50.0", "0908070605");
        String hoy = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The transfer is dated today and listed before the deposit, and every line ends in a
        // newline.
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
        // A transfer to oneself is refused at once, and a person with no account gets the rephrase
        // answer.
        OpenAiHelper.completion = "{\"persona\":\"Ana Torres\",\"monto\":50}";
        assertThat(ask(prefix, "Realiza una transferencia de 50 a Ana Torres")).startsWith("No puede realizar la transferencia");
        OpenAiHelper.completion = "{\"persona\":\"Pedro Paez\",\"monto\":50}";
        assertThat(ask(prefix, "Realiza una transferencia de 50 a Pedro Paez")).isEqualTo("Podrías amplicar la pregunta");
        // Ninety hundred exceeds Ana's 500 but is refused only when the OTP is sent back; both
        // balances stay as seeded.
        OpenAiHelper.completion = "{\"persona\":\"Luis Mora\",\"monto\":900}";
        ask(prefix, "Realiza una transferencia de 900 a Luis Mora");
        assertThat(ask(prefix, otp("ana@socios.localhost"))).startsWith("No puede realizar la transferencia, el monto");
        assertThat(saldo(table, "ana")).isEqualTo(500.0);
        assertThat(saldo(table, "luis")).isEqualTo(100.0);
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void transferenciasDeDosSocios(String prefix, String table) throws Exception {
        cuentas(table);
        OpenAiHelper.completion = TRANSFERENCIA;
        // Both members hold a pending transfer at once, each confirmed by the code mailed to that
        // member.
        ask("ana", prefix, "Realiza una transferencia de 50 a Luis Mora");
        OpenAiHelper.completion = "{\"persona\":\"Ana Torres\",\"monto\":30}";
        ask("luis", prefix, "Realiza una transferencia de 30 a Ana Torres");

        // Ana's confirmation moves only her 50 (450 and 150); Luis's 30 then gives 480 and 120.
        assertThat(ask("ana", prefix, otp("ana@socios.localhost"))).startsWith("Transferencia en proceso");
        assertThat(saldo(table, "ana")).isEqualTo(450.0);
        assertThat(saldo(table, "luis")).isEqualTo(150.0);
        assertThat(ask("luis", prefix, otp("luis@socios.localhost"))).startsWith("Transferencia en proceso");
        assertThat(saldo(table, "ana")).isEqualTo(480.0);
        assertThat(saldo(table, "luis")).isEqualTo(120.0);
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,cpjl", "policia,pol" })
    void transferenciaSinCorreoNoMueveElDinero(String prefix, String table) throws Exception {
        cuentas(table);
        OpenAiHelper.completion = TRANSFERENCIA;
        ask(prefix, "Realiza una transferencia de 50 a Luis Mora");
        String codigo = otp("ana@socios.localhost");

        // With the port at 1, the test expects the transfer mail to fail to send.
        System.setProperty("mail.smtp.port", "1");
        assertThat(ask(prefix, codigo)).isEqualTo("Vuelva a agregar el OTP");
        assertThat(saldo(table, "ana")).isEqualTo(500.0);
        assertThat(saldo(table, "luis")).isEqualTo(100.0);
        // A failed mail leaves both balances and the movement table untouched.
        assertThat(jdbc.queryForObject("select count(*) from t_movimientos_" + table, Integer.class)).isZero();

        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // The same code is accepted after the port returns to GreenMail, so a failed send does not
        // use it up.
        assertThat(ask(prefix, codigo)).startsWith("Transferencia en proceso");
        assertThat(saldo(table, "ana")).isEqualTo(450.0);
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cl,cl", "policia,pol" })
    void otpIncorrecto(String prefix, String table) throws Exception {
        cuentas(table);
        OpenAiHelper.completion = TRANSFERENCIA;
        ask(prefix, "Realiza una transferencia de 50 a Luis Mora");
        // A wrong code gives its own answer and leaves the balance unchanged.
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
        // The table is written as tabla/TablaAmortizacion-<user>.pdf under the redirected folder
        // and attached under that same name.
        assertThat(carpeta.resolve("tabla/TablaAmortizacion-ana.pdf")).isNotEmptyFile();
        assertThat(adjunto(correoDeAna(1))).isEqualTo("TablaAmortizacion-ana.pdf");
    }

    @ParameterizedTest
    @ValueSource(strings = { "cd", "cpjl" })
    void creditoQueNoSeEnvia(String prefix) throws Exception {
        cuentas(prefix);
        // A term of 0 is reported as missing, and no PDF is written.
        OpenAiHelper.completion = "{\"monto\":5000,\"interesAnual\":15.25,\"plazoMeses\":0}";
        assertThat(ask(prefix, "Quiero un crédito de consumo de 5000")).isEqualTo("Falta el Plazo del Crédito ingreselo por favor");
        assertThat(carpeta.resolve("tabla/TablaAmortizacion-ana.pdf")).doesNotExist();

        // A completion that is not JSON leads to the rephrase answer.
        OpenAiHelper.completion = "No encuentro esos datos";
        assertThat(ask(prefix, "Quiero un crédito")).isEqualTo("Podrías amplicar la pregunta");

        // Without its cooperative's logo, the table is not generated.
        Files.delete(carpeta.resolve(prefix.equals("cd") ? "images/logo-cd-completo.PNG" : "images/logo_lorente.png"));
        OpenAiHelper.completion = "{\"monto\":5000,\"interesAnual\":15.25,\"plazoMeses\":12}";
        assertThat(ask(prefix, "Quiero un crédito de consumo de 5000 a 12 meses"))
                .isEqualTo("Ocurrio un problema al generar tu Tabla de Amortización");
        // None of the three requests sends a mail.
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }
}
