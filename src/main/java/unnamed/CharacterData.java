package unnamed;

/** One party member: which of the four heroes it is. */
public class CharacterData {
    /**
     * 0..3: also the Combatant id and the index of GameCanvas.characterStats.
     */
    public int id;
}
