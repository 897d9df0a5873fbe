/*
 * JPA entity for a row of t_seccion_documento_a, holding a text section, its embedding stored as
 * text, a generado value and a lazy link to the parent DocumentoAndalucia through the id_documento
 * column. Getters and setters expose each field, and the parent is reached through getDocumento
 * and setDocumento.
 */
package ec.tws2.back.lhia.coop.entity.andalucia;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "t_seccion_documento_a")
public class SeccionDocumentoAndalucia {
    /**
     * The database assigns the key on insert, so a new instance holds null here until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_seccion_documento;
    @Column(columnDefinition = "text")
    String embedding;
    Long generado;
    @Column(columnDefinition = "text")
    String texto;

    /**
     * The parent loads only when first accessed, which needs an open persistence context.
     */
    @ManyToOne(fetch =FetchType.LAZY)
    @JoinColumn(name="id_documento")
    private DocumentoAndalucia documentoAndalucia;

    /**
     * This field has no annotation and is not transient, so JPA maps it as a column as well; a new
     * instance starts at 0.0.
     */
    private double score;

    public Long getId_seccion_documento() {
        return id_seccion_documento;
    }
    public void setId_seccion_documento(Long id_seccion_documento) {
        this.id_seccion_documento = id_seccion_documento;
    }
    public String getEmbedding() {
        return embedding;
    }
    public void setEmbedding(String embedding) {
        this.embedding = embedding;
    }
    public Long getGenerado() {
        return generado;
    }
    public void setGenerado(Long generado) {
        this.generado = generado;
    }
    public String getTexto() {
        return texto;
    }
    public void setTexto(String texto) {
        this.texto = texto;
    }
    public DocumentoAndalucia getDocumento() {
        return documentoAndalucia;
    }
    public void setDocumento(DocumentoAndalucia documentoAndalucia) {
        this.documentoAndalucia = documentoAndalucia;
    }
    public double getScore() {
        return score;
    }
    public void setScore(double score) {
        this.score = score;
    }

    
}
