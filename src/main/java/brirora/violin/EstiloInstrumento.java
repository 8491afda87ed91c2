/*
 * Holds the fixed colours, proportions and drawing options of each of the five instruments, and
 * porPack maps a picker pack number to one constant. Each constant passes arrays that the
 * constructor unpacks by position into single-colour fields, so the order and length of those
 * arrays are part of the contract. Three arrays are kept whole: the peg heads, the winding and the
 * silk colours, with one entry per peg or string.
 */
package brirora.violin;

/**
 * How each instrument is drawn: colours, proportions and details. The pack numbers are those of
 * the instrument picker and ConstantesYBancos: 0 violin, 1 viola, 2 cello, 3 double bass, 4 violin
 * 2.
 */
public enum EstiloInstrumento {
    /**
     * Only the first string is fully wound, the second is wound to 0.6 and the other two are
     * plain; each silk has its own colour.
     */
    VIOLIN(new int[]{0xFF2B2F3A, 0xFF232631, 0xFF14161C}, 0xFFFFE0B2, 0.16f, 0.30f, false,
            new int[]{0xFFB5621E, 0xFF9A4E15, 0xFF6E3610, 0xFF4A230A}, 0.50f, 0.030f, false,
            new int[]{0xFF5A2E12, 0xFF8A5530, 0xFF2E1608}, new int[]{0xFF3A1E0E, 0xFF7A4A2A},
            new int[]{0xFF6A3C1E, 0xFF3A1E0E, 0xFF24120A, 0xFF120804}, false, 1.0f,
            new int[]{0xFF1E1B1A, 0xFF0C0B0B}, 0xFF8C8C8C, false, 1.0f,
            new float[]{1f, 0.6f, 0f, 0f}, new int[]{0xFF6A1B9A, 0xFFC62828, 0xFF2E7D32, 0xFF1565C0}),
    VIOLA(new int[]{0xFF2E2A36, 0xFF26222E, 0xFF17141C}, 0xFFFFD8A8, 0.14f, 0.32f, false,
            new int[]{0xFF8E4A1C, 0xFF763C14, 0xFF55290D, 0xFF381A07}, 0.52f, 0.032f, false,
            new int[]{0xFF4E2810, 0xFF7E4C2A, 0xFF281206}, new int[]{0xFF2E1A0E, 0xFF6C4226},
            new int[]{0xFF5E361C, 0xFF2E1A0E, 0xFF1E100A, 0xFF0E0604}, false, 1.05f,
            new int[]{0xFF1C1A1A, 0xFF0A0A0A}, 0xFF8A8A8A, false, 1.1f,
            new float[]{1f, 1f, 0.5f, 0f}, new int[]{0xFF283593, 0xFFAD1457, 0xFF00695C, 0xFFF9A825}),
    /**
     * This is the only style with the Romberg bevel; only it and the double bass set fondoTarima.
     */
    CELLO(new int[]{0xFF30261E, 0xFF281F18, 0xFF18120E}, 0xFFFFCC80, 0.20f, 0.36f, true,
            new int[]{0xFFA0401A, 0xFF863414, 0xFF60240C, 0xFF401606}, 0.56f, 0.036f, false,
            new int[]{0xFF602A10, 0xFF94582E, 0xFF301406}, new int[]{0xFF401E0C, 0xFF8A5028},
            new int[]{0xFF70401E, 0xFF401E0C, 0xFF28120A, 0xFF140804}, false, 1.15f,
            new int[]{0xFF201C1A, 0xFF0E0C0B}, 0xFF909090, true, 1.3f,
            new float[]{1f, 1f, 0.8f, 0.6f}, new int[]{0xFF4E342E, 0xFF1B5E20, 0xFFB71C1C, 0xFF0D47A1}),
    /**
     * This is the only style with sloping shoulders and mechanical pegs; all four strings are
     * fully wound and all four silks share one colour.
     */
    CONTRABAJO(new int[]{0xFF262A2E, 0xFF1F2226, 0xFF121416}, 0xFFE0E0E0, 0.12f, 0.40f, true,
            new int[]{0xFF6A3A1A, 0xFF562E14, 0xFF3E200C, 0xFF281406}, 0.60f, 0.040f, true,
            new int[]{0xFF3E2410, 0xFF6A4426, 0xFF1E1006}, new int[]{0xFF2A180C, 0xFF5A3A20},
            new int[]{0xFF4A2C16, 0xFF2A180C, 0xFF1A0E08, 0xFF0C0604}, true, 1.2f,
            new int[]{0xFF1A1818, 0xFF080808}, 0xFF9A9A9A, false, 1.5f,
            new float[]{1f, 1f, 1f, 1f}, new int[]{0xFF37474F, 0xFF37474F, 0xFF37474F, 0xFF37474F}),
    /**
     * It uses the violin's body proportions with lighter strokes: pegs and strings at 0.95, and
     * the winding scaled down to 0.8 and 0.5.
     */
    VIOLIN_2(new int[]{0xFF1E2A2E, 0xFF182226, 0xFF0E1416}, 0xFFB2EBF2, 0.18f, 0.28f, false,
            new int[]{0xFFC88A3A, 0xFFA86E28, 0xFF7A4C18, 0xFF52300C}, 0.50f, 0.030f, false,
            new int[]{0xFF6E4420, 0xFFA4743E, 0xFF3A2210}, new int[]{0xFF2A2A2A, 0xFF5A5A5A},
            new int[]{0xFF4A4A4A, 0xFF2A2A2A, 0xFF1A1A1A, 0xFF0A0A0A}, false, 0.95f,
            new int[]{0xFF242020, 0xFF101010}, 0xFFB0B0B0, false, 0.95f,
            new float[]{0.8f, 0.5f, 0f, 0f}, new int[]{0xFF00838F, 0xFF00838F, 0xFF00838F, 0xFF00838F});

    // Wall behind the instrument, from top to bottom, and the light over it.
    final int paredArriba, paredMedia, paredAbajo, colorFoco;
    final float foco, vineta;
    final boolean fondoTarima;
    // Body: colours from the shoulders down, half-width (of the instrument width) and shoulder
    // height (of its height).
    final int cuerpoAlto, cuerpoMedio, cuerpoBajo, cuerpoPie;
    /**
     * The half-width grows from 0.50 for both violins to 0.60 for the double bass, and the
     * shoulder height grows from 0.030 to 0.040.
     */
    final float anchoCuerpo, hombro;
    final boolean hombrosInclinados;
    // Pegbox and pegs.
    final int cajaMadera, cajaClara, cajaSombra, clavijaMadera, clavijaClara;
    final int[] cabezaClavija;
    final boolean clavijasMecanicas;
    final float grosorClavijas;
    // Fingerboard and strings: winding (0 plain, 1 fully wound) and silk colour per string.
    final int maderaMedia, maderaOscura, lineaTraste;
    final boolean biselRomberg;
    /**
     * A scale factor that is 1.0 for the violin and rises to 1.5 for the double bass;
     * grosorClavijas runs the same way, reaching 1.2.
     */
    final float grosorCuerdas;
    final float[] entorchado;
    final int[] seda;

    /**
     * It reads pared[0..2], cuerpo[0..3], caja[0..2], clavija[0..1] and madera[0..1], so a shorter
     * array throws while the enum first loads, and every later use of the type then fails.
     */
    EstiloInstrumento(int[] pared, int colorFoco, float foco, float vineta, boolean fondoTarima,
                      int[] cuerpo, float anchoCuerpo, float hombro, boolean hombrosInclinados,
                      int[] caja, int[] clavija, int[] cabezaClavija, boolean clavijasMecanicas, float grosorClavijas,
                      int[] madera, int lineaTraste, boolean biselRomberg, float grosorCuerdas,
                      float[] entorchado, int[] seda) {
        paredArriba = pared[0];
        paredMedia = pared[1];
        paredAbajo = pared[2];
        this.colorFoco = colorFoco;
        this.foco = foco;
        this.vineta = vineta;
        this.fondoTarima = fondoTarima;
        cuerpoAlto = cuerpo[0];
        cuerpoMedio = cuerpo[1];
        cuerpoBajo = cuerpo[2];
        cuerpoPie = cuerpo[3];
        this.anchoCuerpo = anchoCuerpo;
        this.hombro = hombro;
        this.hombrosInclinados = hombrosInclinados;
        cajaMadera = caja[0];
        cajaClara = caja[1];
        cajaSombra = caja[2];
        clavijaMadera = clavija[0];
        clavijaClara = clavija[1];
        // These three arrays are stored as given, not copied, so writing into one changes the
        // shared constant for every caller.
        this.cabezaClavija = cabezaClavija;
        this.clavijasMecanicas = clavijasMecanicas;
        this.grosorClavijas = grosorClavijas;
        maderaMedia = madera[0];
        maderaOscura = madera[1];
        this.lineaTraste = lineaTraste;
        this.biselRomberg = biselRomberg;
        this.grosorCuerdas = grosorCuerdas;
        this.entorchado = entorchado;
        this.seda = seda;
    }

    /**
     * The style of a pack; an unknown pack draws the violin.
     */
    public static EstiloInstrumento porPack(int pack) {
        // For example, pack 2 gives CELLO, while a negative pack or one of 5 and above falls
        // through to VIOLIN, so the result is never null.
        switch (pack) {
            case 1:
                return VIOLA;
            case 2:
                return CELLO;
            case 3:
                return CONTRABAJO;
            case 4:
                return VIOLIN_2;
            default:
                return VIOLIN;
        }
    }
}
