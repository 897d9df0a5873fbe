package ec.tws2.back.lhia.coop.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message of a chat conversation; sent as-is in the chat completion's "messages".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Conversacion {
    /**
     * role names the speaker, e.g. system or user; content is its text.
     */
    private String role;
    private String content;
}
