package unnamed;

/**
 * Una pallina: una casella della matrice, la pallina da sparare o la
 * successiva.
 */
public class Bubble {

    // posizione (in volo a virgola fissa, << 7) e posizione precedente
    public int x;
    public int y;
    public int prevX;
    public int prevY;
    // direzione e velocita' del volo
    public int dx;
    public int dy;
    public int speed;
    // 0 vuota, 1-8 colori, 9 chiodi, +10 in esplosione
    public int type;
    public boolean moving;
    public boolean falling;
    public boolean attached;
    public boolean visited;
}
