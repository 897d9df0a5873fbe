/*
 * JPA entity for table t_seccion_documento_cl: each row keeps a section's text and embedding as
 * text columns, a Long generado value and a double score, and belongs to one DocumentoCl. Only
 * getters and setters are defined.
 */
package ec.tws2.back.lhia.coop.entity.cl;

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
@Table(name = "t_seccion_documento_cl")
public class SeccionDocumentoCl {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_seccion_documento;

    @Column(columnDefinition = "text")
    String embedding;
    Long generado;
    @Column(columnDefinition = "text")
    String texto;

    /**
     * Many-to-one link through column id_documento. Lazy fetching loads the document on first
     * access only, and that access needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "id_documento")
    private DocumentoCl documentoCl;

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

    public DocumentoCl getDocumento() {
        return documentoCl;
    }

    public void setDocumento(DocumentoCl documentoCl) {
        this.documentoCl = documentoCl;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
