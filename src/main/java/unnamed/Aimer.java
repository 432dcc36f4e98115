package unnamed;

/**
 * Il cannone: angolo di mira, angolo del tiro in corso, lunghezza e centro.
 */
public class Aimer {

    public int angle;
    public int shotAngle;
    public int length;
    public int centerX;
    public int centerY;
}
