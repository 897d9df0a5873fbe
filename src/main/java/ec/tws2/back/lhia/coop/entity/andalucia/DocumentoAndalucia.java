package ec.tws2.back.lhia.coop.entity.andalucia;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * An indexed document of the cooperative; its sections point at it through id_documento.
 */
@Entity
@Table(name = "t_documento_a")
@Getter
@Setter
public class DocumentoAndalucia {

    /**
     * Assigned by the identity column on insert, so it is null until first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id_documento;

    /**
     * Labels a matched section as CONTEXTO in the prompt.
     */
    private String nombre;
    private Long generado;
}
