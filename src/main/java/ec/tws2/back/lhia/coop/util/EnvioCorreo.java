package ec.tws2.back.lhia.coop.util;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;

/**
 * Sends the members' mails over SMTP. The server and the sender are Jakarta Mail's own settings,
 * read from the system properties: mail.smtp.host, mail.smtp.port (localhost:25 when unset) and
 * mail.from.
 */
public class EnvioCorreo {

	/**
	 * Built once, from the JVM-wide system properties.
	 */
	private final Session session = Session.getInstance(System.getProperties());

	/**
	 * Mails the body to para with the file at rutaArchivo attached.
	 */
	public void fnNotificar(String para, String asunto, String cuerpo, String rutaArchivo)
			throws MessagingException, IOException {
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText(cuerpo, "UTF-8");
		MimeBodyPart adjunto = new MimeBodyPart();
		adjunto.attachFile(rutaArchivo);
		MimeMessage mensaje = crearMensaje(para, asunto);
		// Text comes first and the attachment second; the tests read the attachment's file name
		// from part 1.
		mensaje.setContent(new MimeMultipart(texto, adjunto));
		// A failed delivery surfaces as a MessagingException to the caller; nothing is retried
		// here.
		Transport.send(mensaje);
	}

	/**
	 * Mails the body, without attachment, to para with a copy to copia (none when copia is null).
	 */
	public void fnNotificarSA(String para, String copia, String asunto, String cuerpo) throws MessagingException {
		MimeMessage mensaje = crearMensaje(para, asunto);
		mensaje.setRecipients(Message.RecipientType.CC, copia);
		mensaje.setText(cuerpo, "UTF-8");
		Transport.send(mensaje);
	}

	private MimeMessage crearMensaje(String para, String asunto) throws MessagingException {
		MimeMessage mensaje = new MimeMessage(session);
		// With no argument the sender comes from the session's mail.from property.
		mensaje.setFrom();
		mensaje.setRecipients(Message.RecipientType.TO, para);
		mensaje.setSubject(asunto, "UTF-8");
		return mensaje;
	}
}
