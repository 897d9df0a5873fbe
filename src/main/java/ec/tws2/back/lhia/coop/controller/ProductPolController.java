/*
 * Serves the /policia endpoints backed by CopPolRepository through the field copRepository.
 * questionV2 passes the question, earlier conversation and user from the JSON body and returns the
 * answer, and generaEmb has the repository generate product embeddings. The saludo methods return
 * constants, and the repository methods also enforce the user role.
 */
package ec.tws2.back.lhia.coop.controller;

import ec.tws2.back.lhia.coop.data.ClienteConsumo;
import ec.tws2.back.lhia.coop.data.RespuestaRobot;
import ec.tws2.back.lhia.coop.service.CopPolRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("policia")
public class ProductPolController {
	
	@Autowired
	CopPolRepository copRepository;
	
    @GetMapping("/saludo1")
    public String  saludo1() {
        return "Hola Admin";
    }

    @GetMapping("/saludo2")
    public String  saludo2() {
        return  "Hola User" ;
    }
    
    @GetMapping("/saludo3")
    @CrossOrigin
    public String  saludo3() {
        return  "Hola User" ;
    }
    
    @PostMapping(value = "/questionV2", consumes = "application/json")
    @CrossOrigin
    @PreAuthorize("hasRole('user')")
    public RespuestaRobot getProduct(@RequestBody ClienteConsumo cliente) {   	

    	// The repository returns a plain answer string, which is wrapped here so the endpoint
    	// replies with a RespuestaRobot.
    	RespuestaRobot robot = new RespuestaRobot();
    	String answer= copRepository.findProductsByQuestion(cliente.getQuestion(), cliente.getLstConversation(), cliente.getUser());
    	
    	robot.setRespuesta(answer);  
    	return robot;    	
	}
    
    
    @GetMapping("/generaEmb")
    @CrossOrigin
    @PreAuthorize("hasRole('user')")
    public void generaEmb() {   	

    	// Nothing is returned to the caller, so the only feedback from embedding generation is the
    	// HTTP status.
    	copRepository.generateEmbeddingsForProducts();
	}

}
