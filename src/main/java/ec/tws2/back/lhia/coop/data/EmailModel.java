package ec.tws2.back.lhia.coop.data;

import java.io.Serializable;
import java.util.List;

/**
 * Email request carrying recipients, subject, body, an HTML flag, a log code and attachments.
 */
public class EmailModel implements Serializable {

	/**
	 * Keep this value fixed, or serialized instances written earlier will no longer deserialize.
	 */
	private static final long serialVersionUID = 3560318425078364700L;

	/**
     * La lista de direcciones de correo electrónico a las cuales sera dirigido el correo.
     */
	private List<String> destinatarios;

    /**
     * El contenido de este correo electrónico puede contener texto HTML, estableciendo esta propiedad como verdadero el contenido será tomado como texto HTML
     */
    private Boolean contentisHtml;
    
    /**
     * El asunto del correo electrónico.
     */
    private String asunto;
    
    /**
     * El contenido o cuerpo del correo electrónico. 
     * Si se establece la propiedad ContentisHtml como verdadero se toma el contenido como texto HTML
     */
    private String contenido;
    /**
     * Código del email procesado en la bitacora
     */
    private String codigoEmail;
    
    /**
     * La lista de archivos que se adjuntaran al correo electrónico.
     */
    private List<FileModel> archivos;
    
    /**
     * No-arg constructor; every field starts null, including both lists.
     */
    public EmailModel() {
        super();
    }
    
    /**
     * Both lists are stored by reference, not copied, so later edits by the caller change this
     * model.
     */
    public EmailModel(List<String> destinatarios, Boolean contentisHtml, String asunto, String contenido,
    String codigoEmail, List<FileModel> archivos) {
        this.destinatarios = destinatarios;
        this.contentisHtml = contentisHtml;
        this.asunto = asunto;
        this.contenido = contenido;
        this.codigoEmail = codigoEmail;
        this.archivos = archivos;
    }

    public List<String> getDestinatarios() {
        return destinatarios;
    }

    
    public void setDestinatarios(List<String> destinatarios) {
        this.destinatarios = destinatarios;
    }

    public String getAsunto() {
        return asunto;
    }

    
    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    
    public String getContenido() {
        return contenido;
    }

    
    public void setContenido(String contenido) {
        this.contenido = contenido;
    }

    
    public Boolean getContentisHtml() {
        return contentisHtml;
    }

    
    public void setContentisHtml(Boolean contentisHtml) {
        this.contentisHtml = contentisHtml;
    }

    
    public String getCodigoEmail() {
        return codigoEmail;
    }

    
    public void setCodigoEmail(String codigoEmail) {
        this.codigoEmail = codigoEmail;
    }

    
    /**
     * Returns the stored list itself, which may be null when not set.
     */
    public List<FileModel> getArchivos() {
        return archivos;
    }

    
    public void setArchivos(List<FileModel> archivos) {
        this.archivos = archivos;
    }
}
