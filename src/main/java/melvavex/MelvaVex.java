package melvavex;

/**
 * Empty entry point: running this class performs no action.
 */
public class MelvaVex
{

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
    }

}
