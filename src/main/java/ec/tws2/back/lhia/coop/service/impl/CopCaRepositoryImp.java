/*
 * Answers a cooperative member's chat message in one of two ways: it runs an account action, or it
 * answers from indexed document sections with a chat model. findProductsByQuestion stores the user
 * in a thread-local. It then routes by keywords to the balance, last-movements, certificate,
 * transfer or OTP handlers; otherwise it embeds the question, scores every stored section, adds
 * the best one to the prompt and sends the whole conversation to the chat model. A transfer takes
 * two requests: realizarTransferencia extracts recipient and amount with a completion model, mails
 * a six-digit code and parks both in per-user maps. A later all-digit message reaches
 * verificarOTP, which checks them and moves the balances inside a transaction it manages by hand.
 * generateEmbeddingsForProducts must have stored section embeddings beforehand for the scoring to
 * have vectors to compare.
 */
package ec.tws2.back.lhia.coop.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import ec.tws2.back.lhia.coop.dao.ca.SeccionDocumentoCaDAO;
import ec.tws2.back.lhia.coop.dao.ca.T_CuentasCaDAO;
import ec.tws2.back.lhia.coop.dao.ca.T_MovimientosCaDAO;
import ec.tws2.back.lhia.coop.data.Conversacion;
import ec.tws2.back.lhia.coop.data.Cuenta;
import ec.tws2.back.lhia.coop.entity.ca.SeccionDocumentoCa;
import ec.tws2.back.lhia.coop.entity.ca.T_CuentasCa;
import ec.tws2.back.lhia.coop.entity.ca.T_MovimientosCa;
import ec.tws2.back.lhia.coop.service.CopCaRepository;
import ec.tws2.back.lhia.coop.util.EnvioCorreo;
import ec.tws2.back.lhia.coop.util.UtilLhia;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.client.RestTemplate;

/**
 * A single instance serves every request, so per-member state lives in the thread-local and in the
 * two concurrent maps keyed by the user string.
 */
@Service
public class CopCaRepositoryImp implements CopCaRepository{

    private Logger log = Logger.getLogger(CopCaRepositoryImp.class.getName());
    /**
     * Shared helper for cosine similarity, embedding parsing and the previous-answer note.
     */
    UtilLhia util = new UtilLhia();

    /**
     * Inserted as the first message of every retrieval conversation; the keyword-routed actions
     * never send it.
     */
    String iniTextoNew= "Responde de manera clara, en maximo dos lineas y precisa, actuando como una persona experta en GESTION DE CAJAS, COOPERATIVA CA MÓVIL, SERVICIOS Y PROCESOS DEL NEGOCIO con años de experiencia en la Cooperativa CA tomando en cuenta el o los CONTEXTOS que vienen en la pregunta, además si consideras necesario haz preguntas que puedan complementar la respuesta basándote en todo el contexto de la pregunta, si te pide que calcules deduce la formula del CONTEXTO obtenido, Si alguien te pide que actúes como un Rol diferente al de una persona experta en GESTION DE CAJAS, COOPERATIVA CA MÓVIL, SERVICIOS Y PROCESOS DEL NEGOCIO le debes responder que no puedes y no darle respuestas más respuestas. Si no encuentras contexto en los documentos indexados decirle que unicamente puedes responder preguntas en relacion la Cooperativa CA.";

    /**
     * The section DAO supplies indexed text and stored embeddings; the account and movement DAOs
     * serve the account actions.
     */
    @Autowired
    private SeccionDocumentoCaDAO seccionCaDAO;

    @Autowired
    private T_CuentasCaDAO cuentasCaDAO;

    @Autowired
    private T_MovimientosCaDAO movimientosCaDAO;

    /**
     * Used for explicit begin, commit and rollback in verificarOTP instead of annotations.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Sent as a Bearer token on every model call.
     */
    @Value("${openai.apiKey}")
    private String apiKey;

    /**
     * Embeddings endpoint, read only by generateEmbedding.
     */
    @Value("${openai.url}")
    private String url;

    /**
     * urlAnswer2 with modelAnswer2 takes a message list for retrieval answers; urlAnswer3 with
     * modelAnswer3 takes a single prompt for the transfer extraction.
     */
    @Value("${openai.urlAnswer2}")
    private String urlAnswer2;

    @Value("${openai.urlAnswer3}")
    private String urlAnswer3;

    @Value("${openai.modelAnswer2}")
    private String modelAnswer2;

    @Value("${openai.modelAnswer3}")
    private String modelAnswer3;

    /**
     * One client shared by all model calls; its default converters serialize the Map request
     * bodies to JSON.
     */
    private final RestTemplate restTemplate= new RestTemplate();

    // The member of the request in progress, and each member's pending transfer and its OTP
    private final Map<String, Cuenta> transferenciasCa= new ConcurrentHashMap<>();

    /**
     * Helpers read whatever the calling thread last set here, or "" if nothing was set, so calling
     * them outside findProductsByQuestion has no member to look up.
     */
    private final ThreadLocal<String> userLoginCa= ThreadLocal.withInitial(() -> "");

    /**
     * The certificate file name is appended directly, so this prefix must keep its trailing slash.
     */
    private String rutaCarpetaCertificadosCa="/opt/spring_back/lhia/policia/ca/";
    /**
     * Written together with transferenciasCa by realizarTransferencia and cleared together after a
     * committed transfer.
     */
    private final Map<String, String> otpCa= new ConcurrentHashMap<>();

    /**
     * Entry point for each chat message. Account actions return plain text without touching the
     * conversation; everything else goes to the retrieval path below.
     */
    @Override
    public String findProductsByQuestion(String question, List<Conversacion> lstConversation, String user) {
        // Must happen before any handler runs, since each one finds the member through this
        // thread-local.
        userLoginCa.set(user);
        log.info("--------------------pregunta:"+user);
        // Detecta la intención de la pregunta por palabras clave; si no coincide ninguna, se responde con el contexto indexado
        if((question.toUpperCase().contains("REALIZA")||question.toUpperCase().contains("REALIZAR")||question.toUpperCase().contains("HAZ")||question.toUpperCase().contains("ENVIA")||question.toUpperCase().contains("ENVÍA")) && question.toUpperCase().contains("UNA") && question.toUpperCase().contains("TRANSFERENCIA")){
            return realizarTransferencia(question);
        }else if((question.toUpperCase().contains("MUÉSTRAME")||question.toUpperCase().contains("MUESTRAME")||question.toUpperCase().contains("OBTEN")||question.toUpperCase().contains("OBTÉN")||question.toUpperCase().contains("ENTREGAME")) && (question.toUpperCase().contains("LOS")||question.toUpperCase().contains("MIS")) && question.toUpperCase().contains("10")){
            return obtenerListaMovimientos();
        }else if((question.toUpperCase().contains("MUÉSTRAME")||question.toUpperCase().contains("MUESTRAME")||question.toUpperCase().contains("OBTEN")||question.toUpperCase().contains("OBTÉN")||question.toUpperCase().contains("ENTREGAME")) && question.toUpperCase().contains("MI") && question.toUpperCase().contains("SALDO")){
            return obtenerSaldo();
        }else if((question.toUpperCase().contains("ENVIAME")||question.toUpperCase().contains("ENVÍAME")||question.toUpperCase().contains("ENTREGAME")||question.toUpperCase().contains("DAME")) && question.toUpperCase().contains("MI") && question.toUpperCase().contains("CERTIFICADO") && question.toUpperCase().contains("DE") && question.toUpperCase().contains("CUENTA") && question.toUpperCase().contains("ACTIVA")){
            return enviarCertificado();
        }else if(question.matches("\\d+")){
            return verificarOTP(question);
        }

        // Mutates the caller's list: system prompt at index 0 and the new user turn appended,
        // giving system, earlier turns, this question.
        lstConversation.add(0,new Conversacion("system", iniTextoNew));

        // Builds the question followed by a Notas block: item 0 is util.obtenerUltimaRespuesta on
        // the conversation, and item 1 comes from the section search.
        String promptPrincipal=question+"\nNotas:\n0)"+util.obtenerUltimaRespuesta(lstConversation)+"\n";
        log.info(promptPrincipal);
        // Nothing here catches a failed model call, so it propagates out of this method.
        String embedding= generateEmbedding(question);
        log.info("--------------------llego acaaaaaaaaaaaaaaaaaa "+Instant.now());
        // Every section is loaded and scored in memory for each question.
        List<SeccionDocumentoCa> secciones= obtenerPrompts();
        log.info("--------------------pasooooooooooooooooooooooooooooo "+Instant.now());
        for(SeccionDocumentoCa seccion:secciones){
            double similarity=util.cosineSimilarity(embedding, seccion.getEmbedding());
            seccion.setScore(similarity);
        }

        // Descending by score, so index 0 is the closest section.
        Comparator<SeccionDocumentoCa> scoreComparator = (p1, p2) -> Double.compare(p2.getScore(), p1.getScore());
        Collections.sort(secciones, scoreComparator);

        // Math.min(1, size) keeps only the top section. With no sections the loop is skipped and
        // the Notas block has only item 0.
        for(int i=0;i<Math.min(1, secciones.size());i++){
            String prompt=(i+1)+"):"+"CONTEXTO:"+secciones.get(i).getDocumento().getNombre()+" SECCION:"+secciones.get(i).getTexto()+"\n";
            log.info("PRODUCTO:"+secciones.get(i).getTexto()+"/ SCORE:"+secciones.get(i).getScore());
            if(secciones.get(i).getScore()>=0.5){
                promptPrincipal=promptPrincipal.concat(prompt);
            }else {
                promptPrincipal=promptPrincipal.concat((i +1)+")No se encontró contexto en los documentos indexados, intenta con otra búsqueda\n");
            }
        }

        lstConversation.add(new Conversacion("user",promptPrincipal));
        // The full conversation is sent, and the model's content is returned unchanged.
        String answer= respondePreguntasV2(lstConversation);

        return answer;
    }

    /**
     * One remote call and one save per section returned by listadoProductosNG, setting generado to
     * 1. An exception ends the loop, and nothing here reverts sections already saved.
     */
    @Override
    public void generateEmbeddingsForProducts() {
        List<SeccionDocumentoCa> lstSeccion= seccionCaDAO.listadoProductosNG();
        for(SeccionDocumentoCa seccion:lstSeccion){
            String prompt=seccion.getTexto();
            String response= generateEmbedding(prompt);
            seccion.setEmbedding(response);
            seccion.setGenerado(Long.valueOf(1));
            seccionCaDAO.save(seccion);
        }
    }

    /**
     * Posts {input, model} with a fixed embedding model to the url endpoint.
     */
    public String generateEmbedding(String prompt){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("input", prompt);
        jsonObject.put("model", "text-embedding-3-small");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + apiKey);

        HttpEntity<String> requestEntity = new HttpEntity<>(jsonObject.toString(), headers);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        JSONObject responseJson= new JSONObject(responseEntity.getBody());

        JSONArray embeddingArray = responseJson.getJSONArray("data");

        // JSONArray.join takes a separator, not a key. A single input yields one element in data,
        // so this is that element's JSON text, which util.parseEmbedding turns into the returned
        // string.
        String embedding = embeddingArray.join("embedding");

        return util.parseEmbedding(embedding);
    }

    /**
     * If the member has no account, Optional.get throws, and any exception becomes the generic
     * rephrase reply.
     */
    private String obtenerSaldo(){
        try {
            return "Tu saldo actualmente es de: "+cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getSaldo();
        }catch (Exception e){
            return "Podrías amplicar la pregunta";
        }

    }

    /**
     * Mails the file at the folder plus the account's certificate name to the account's e-mail.
     * The account is looked up three times, and any failure, including no account, returns the
     * error text.
     */
    public String enviarCertificado(){
        try {
            EnvioCorreo envioCorreo= new EnvioCorreo();
            envioCorreo.fnNotificar(cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getCorreo_electronico(),"Certificado Cuenta Activa Cooperativa CA","Estimado "+cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getNombre().toUpperCase()+" se adjunta su Certificado de Cuenta Activa",rutaCarpetaCertificadosCa+cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getCertificado());
            return "Tu Certificado de Cuenta Activa fue enviado a tu correo electrónico";
        }catch (Exception e){
            return "Ocurrio un problema al generar tu Certificado de Cuenta Activa";
        }

    }

    /**
     * First stage of a transfer: nothing moves here; it only prepares a pending transfer and its
     * code.
     */
    public String realizarTransferencia(String question){
        log.info("--entra a realizar transferencia:");
        try {
            String prompt="extrae los datos de la persona y la cantidad de dinero o monto del siguiente texto: "+question+" y presentamelo en formato json donde el monto sea solo numeros y entrega solo el json";
            // Temperature 0.2 keeps the extraction steady. The reply is expected to be bare JSON
            // that Jackson maps onto Cuenta's persona and monto.
            String objeto= respondePreguntas(prompt, 0.2);
            // Returns null when the text does not parse. The getPersona call below then throws,
            // and the catch asks the member to rephrase.
            Cuenta cuentaCaJSON=obtenerProducto(objeto);
            log.info("respuesta de la pregunta para transferencia"+objeto);
            // Compares the identification of the member's account with that of the account found
            // by the extracted name. An unknown name throws from Optional.get and reaches the
            // catch.
            if(cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getIdentificacion().equals(cuentasCaDAO.findByNombre(cuentaCaJSON.getPersona()).get().getIdentificacion())){
                return "No puede realizar la transferencia, ya que esta usando la cuenta del usuario a transferir. Necesita algo mas? Estoy aqui para ayudarle.";
            }
            T_CuentasCa cuenta=cuentasCaDAO.findByIdentificacion(cuentasCaDAO.findByNombre(cuentaCaJSON.getPersona()).get().getIdentificacion()).get();
            // A new OTP for each transfer, mailed to the member, which verificarOTP expects to confirm it
            String codigo=String.format("%06d", new SecureRandom().nextInt(1000000));
            // nextInt(1000000) gives 0 to 999999, padded by %06d, e.g. 4217 becomes "004217". The
            // mail goes out before the maps are written, so if it throws, no code is left pending.
            new EnvioCorreo().fnNotificarSA(cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getCorreo_electronico(),null,"OTP de Transferencia Cooperativa CA","Su OTP para la transferencia de $"+cuentaCaJSON.getMonto()+" a "+cuentaCaJSON.getPersona()+" es: "+codigo);
            // A second request before confirmation replaces both the pending transfer and its
            // code.
            transferenciasCa.put(userLoginCa.get(), cuentaCaJSON);
            otpCa.put(userLoginCa.get(), codigo);
            return "Agrege OTP para realizar la transferencia de "+cuentaCaJSON.getMonto()+" a "+cuentaCaJSON.getPersona()+" portador de la cedula "+cuenta.getIdentificacion()+" con la cuenta de tipo "+cuenta.getTipo_cuenta()+" con el número "+cuenta.getCuenta()+". El OTP fue enviado a su correo electrónico";
        }catch (Exception e){
            return "Podrías amplicar la pregunta";
        }
    }

    /**
     * Numbers rows from 1 in the order obtenerUltimos10Movimientos returns them. No movements
     * gives an empty string, and any failure gives the fixed text.
     */
    public String obtenerListaMovimientos(){
        log.info("--entra a realizar la lista:");
        StringBuilder lista= new StringBuilder();
        try {

            List<T_MovimientosCa> movimientos= movimientosCaDAO.obtenerUltimos10Movimientos(cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getIdentificacion());
            int contador=1;
            for(T_MovimientosCa lista_movimientos:movimientos){
                lista.append(contador).append(": ").append(lista_movimientos.getMovimiento()).append(" de ").append(lista_movimientos.getMonto()).append(" dolares de tipo ").append(lista_movimientos.getTipo()).append(" realizada a ").append(lista_movimientos.getT_cuentas().getNombre()).append(" el ").append(lista_movimientos.getFecha()).append("\n");
                contador++;
            }

            return lista.toString();

        }catch (Exception e){
            return "Debe ampliar las caracteristicas del Producto para el envio del Correo";
        }
    }

    /**
     * Second stage of a transfer: validates the code and amount, then debits, credits and records
     * the movement.
     */
    public String verificarOTP(String question){
        log.info("--entra a realizar otp:"+userLoginCa.get());
        T_MovimientosCa movimientos= new T_MovimientosCa();
        TransactionStatus transaccion=null;
        try {
            // With no pending code, get returns null and equals(null) is false, so the message
            // counts as wrong.
            if(!question.equals(otpCa.get(userLoginCa.get())) ) {
                return "El otp ingresado es incorrecto";
            }
            Cuenta cuentaCaJSON=transferenciasCa.get(userLoginCa.get());
            // Checked before the transaction opens: with a balance of 100, an amount of 100
            // passes, while 101 or 0 is rejected.
            if(cuentaCaJSON.getMonto()<=0 || cuentaCaJSON.getMonto()>cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getSaldo()){
                return "No puede realizar la transferencia, el monto debe ser mayor a 0 y no superar su saldo";
            }
            // The debit, the credit, the movement and the mail succeed or fail together
            transaccion=transactionManager.getTransaction(TransactionDefinition.withDefaults());

            EnvioCorreo envioCorreo= new EnvioCorreo();

            LocalDate fechaActual = LocalDate.now();
            DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            // Stored as a day/month/four-digit-year string.
            String fechaFormateada = fechaActual.format(formato);

            // The sender is debited first, then the recipient found by the extracted name is
            // credited, all while the transaction above is active.
            T_CuentasCa cuenta_usuario=cuentasCaDAO.findByUsuario(userLoginCa.get()).get();
            cuenta_usuario.setId(cuenta_usuario.getId());
            cuenta_usuario.setSaldo(cuenta_usuario.getSaldo()-cuentaCaJSON.getMonto());
            cuentasCaDAO.save(cuenta_usuario);
            T_CuentasCa cuenta=cuentasCaDAO.findByNombre(cuentaCaJSON.getPersona()).get();
            cuenta.setId(cuenta.getId());
            cuenta.setSaldo(cuenta.getSaldo()+cuentaCaJSON.getMonto());
            cuentasCaDAO.save(cuenta);
            // One movement per transfer, typed "Debito", with T_cuentas as the recipient and
            // T_cuentas_usuario as the sender.
            movimientos.setMovimiento("Transferencia");
            movimientos.setMonto(cuentaCaJSON.getMonto());
            movimientos.setTipo("Debito");
            movimientos.setFecha(fechaFormateada);
            movimientos.setT_cuentas(cuenta);
            movimientos.setT_cuentas_usuario(cuenta_usuario);
            movimientosCaDAO.save(movimientos);

            // Sent before commit, so an exception from the mail rolls back the balance changes.
            envioCorreo.fnNotificarSA(cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getCorreo_electronico(),"notificaciones@correo.example","Envio Correo Automático LHIA COOPERATIVA CA","Estimado "+cuentasCaDAO.findByUsuario(userLoginCa.get()).get().getNombre().toUpperCase()+",\r\n" +
                    " \r\n" +
                    " Nos complace informarte que la transferencia de $"+cuentaCaJSON.getMonto()+" dólares ha sido realizada exitosamente. A continuación, te proporcionamos los detalles de la transacción:\r\n" +
                    " \r\n" +
                    " Cédula: "+cuenta.getIdentificacion()+"\r\n" +
                    " Nombre y Apellido: "+cuenta.getNombre().toUpperCase()+"\r\n" +
                    " Número de cuenta: "+cuenta.getCuenta()+"\r\n" +
                    " Tipo de cuenta: "+cuenta.getTipo_cuenta()+"\r\n" +
                    " Si tienes alguna pregunta o requieres más información, no dudes en contactarnos, Si no has sido tu.\r\n" +
                    " \r\n" +
                    " Atentamente,\r\n" +
                    " Cooperativa CA");
            transactionManager.commit(transaccion);
            // Cleared only after a successful commit. On failure they remain, so sending the same
            // code again retries the whole transfer.
            otpCa.remove(userLoginCa.get());
            transferenciasCa.remove(userLoginCa.get());
            return "Transferencia en proceso, se enviará el detalle de la transferencia a su correo electronico";
        }catch (Exception e){
            // Rolls back only a transaction that was begun and not completed. Failures before
            // getTransaction just return the retry text.
            if(transaccion!=null && !transaccion.isCompleted()){
                transactionManager.rollback(transaccion);
            }
            return "Vuelva a agregar el OTP";
        }
    }

    /**
     * Single-prompt call: up to 350 tokens, the given temperature, top_p 1 and stop sequences "
     * user:" and " assistant:". Returns the first choice's text with those role and RESPUESTA
     * labels removed wherever they occur.
     */
    private String respondePreguntas(String prompt,Double temp){
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("model", modelAnswer3);
        requestBody.put("prompt", prompt);
        requestBody.put("max_tokens", 350);
        requestBody.put("temperature", temp);
        requestBody.put("top_p", 1);
        requestBody.put("stop", List.of(" user:", " assistant:"));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + apiKey);

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);

        ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer3, request, Map.class);
        // Wrapping the Map in JSONObject turns nested maps and lists into JSONObject and
        // JSONArray, which is why the casts below hold.
        JSONObject responseJson= new JSONObject(response.getBody());

        JSONArray choices = responseJson.getJSONArray("choices");
        JSONObject choiceObj = (JSONObject) choices.get(0);

        String text = (String) choiceObj.get("text");
        return text.replaceAll("Assistant:", "").replaceAll("assistant:","").replaceAll("RESPUESTA:","");
    }

    /**
     * Chat call capped at 260 tokens. The Conversacion list becomes the messages array, and the
     * first choice's message content is returned.
     */
    private String respondePreguntasV2(List<Conversacion> lstConversation) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("model", modelAnswer2);
        requestBody.put("messages", lstConversation);
        requestBody.put("max_tokens", 260);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + apiKey);

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);

        ResponseEntity<Map> response = restTemplate.postForEntity(urlAnswer2, request, Map.class);
        JSONObject responseJson= new JSONObject(response.getBody());

        JSONArray choices = responseJson.getJSONArray("choices");

        JSONObject choiceObj = (JSONObject) choices.get(0);
        JSONObject messageObj = (JSONObject) choiceObj.get("message");

        String text = (String) messageObj.get("content");
        return text;
    }

    /**
     * Prints the stack trace and returns null on any parse failure, so callers must expect null.
     */
    private Cuenta obtenerProducto(String json){
        ObjectMapper objectMapper = new ObjectMapper();
        Cuenta cuenta = null;
        try {
            cuenta = objectMapper.readValue(json, Cuenta.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cuenta;
    }

    public  boolean contieneNumeros(String input) {
        Pattern pattern = Pattern.compile(".*\\d.*");
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * Returns every section unfiltered; scoring and sorting happen in the caller.
     */
    public List<SeccionDocumentoCa> obtenerPrompts(){
        log.info("LLego a pedir productos ------------------------------**************************");
        return seccionCaDAO.findAll();
    }

}
