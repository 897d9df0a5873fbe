/*
 * Spring Data repository for DocumentoPol rows keyed by Long, adding one native query for rows not
 * yet marked as generated.
 */
package ec.tws2.back.lhia.coop.dao.pol;

import ec.tws2.back.lhia.coop.entity.pol.DocumentoPol;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoPolDAO extends JpaRepository<DocumentoPol, Long> {
    /**
     * Native SQL returns rows whose generado column equals 0, in no set order, or an empty list
     * when none match.
     */
    @Query(value="SELECT * FROM t_documento_pol p WHERE p.generado = 0", nativeQuery=true)
    public List<DocumentoPol> listadoProductosNG();
}
