package ec.tws2.back.lhia.coop;

import static org.assertj.core.api.Assertions.assertThat;

import ec.tws2.back.lhia.coop.service.CopAndaluciaRepository;
import ec.tws2.back.lhia.coop.service.CopCaRepository;
import ec.tws2.back.lhia.coop.service.CopCbRepository;
import ec.tws2.back.lhia.coop.service.CopCdRepository;
import ec.tws2.back.lhia.coop.service.CopClRepository;
import ec.tws2.back.lhia.coop.service.CopCpjlRepository;
import ec.tws2.back.lhia.coop.service.CopPolRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class Tws2LhiaCoopApplicationTests extends ServiceTestBase {

    @Autowired
    ApplicationContext context;

    @Test
    void everyControllerHasItsRepository() {
        for (Class<?> repository : new Class<?>[] { CopAndaluciaRepository.class, CopCaRepository.class, CopCbRepository.class,
                CopCdRepository.class, CopClRepository.class, CopCpjlRepository.class, CopPolRepository.class }) {
            assertThat(context.getBeanNamesForType(repository)).as(repository.getSimpleName()).hasSize(1);
        }
    }
}
