package fr.solmedex.agent;

import fr.solmedex.cps.CpsFacade;
import fr.solmedex.vitale.VitaleFacade;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class DbxAgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(DbxAgentApplication.class, args);
    }

    @Bean
    public CpsFacade cpsFacade(@Value("${devbox-sante.agent.readers}") Path readers) {
        return new CpsFacade(readers);
    }

    @Bean
    public VitaleFacade vitaleFacade(@Value("${devbox-sante.agent.readers}") Path readers) {
        return new VitaleFacade(readers);
    }
}
