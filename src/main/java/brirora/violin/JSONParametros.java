/*
 * Immutable holder of thirteen string settings that the constructor fills and the getters return,
 * with no parsing, defaults or null checks. The fields are private and have no setters, so the
 * values never change after construction. The settings cover three network names for the home
 * position and three for the final one, two cross-promotion links, three ad-free time values and
 * two ad on/off values, all kept exactly as passed in.
 */
package brirora.violin;

public class JSONParametros
{
	private	String url_imagen_cross;
	private	String url_cross_gp;
	private	String primera_red;
	private	String segunda_red;
	private	String tercera_red;
	private	String primera_red_final;
	private	String segunda_red_final;
	private	String tercera_red_final;
	private String t_sin_anuncios;
	private String t_sin_anuncios_final;
	private String t_sin_anuncios_inicial;
	private String anuncio_home;
	private String anuncio_final;
	
	/**
	 * The parameter order differs from the field order: the network names come first, the two URLs
	 * follow with the Google Play URL before the image URL, and the initial ad-free time comes
	 * before the final one. Callers must pass arguments in this order.
	 */
	public JSONParametros(
            String primera_red,
                          String segunda_red,
                          String tercera_red,
                          String primera_red_final,
                          String segunda_red_final,
                          String tercera_red_final,
            String url_cross_gp,
            String url_imagen_cross,
            String t_sin_anuncios,
            String t_sin_anuncios_inicial,
            String t_sin_anuncios_final,
            String anuncio_home,
            String anuncio_final
            )
	{

		this.url_imagen_cross=url_imagen_cross;
		this.url_cross_gp=url_cross_gp;
		this.primera_red=primera_red;
		this.segunda_red=segunda_red;
		this.tercera_red=tercera_red;
		this.primera_red_final=primera_red_final;
		this.segunda_red_final=segunda_red_final;
		this.tercera_red_final=tercera_red_final;
		this.t_sin_anuncios=t_sin_anuncios;
		this.t_sin_anuncios_final=t_sin_anuncios_final;
		this.t_sin_anuncios_inicial=t_sin_anuncios_inicial;
		this.anuncio_home=anuncio_home;
		this.anuncio_final=anuncio_final;
		
		
	}
	
	public String dameUrlImagenCross()
	{
		return url_imagen_cross;
	}
	public String dameUrlCrossGP()
	{
		return url_cross_gp;
	}
	public String damePrimeraRed()
	{
		return primera_red;
	}
	public String dameSegundaRed()
	{
		return segunda_red;
	}
	public String dameTerceraRed()
	{
		return tercera_red;
	}
	public String damePrimeraRedFinal()
	{
		return primera_red_final;
	}
	public String dameSegundaRedFinal()
	{
		return segunda_red_final;
	}
	public String dameTerceraRedFinal()
	{
		return tercera_red_final;
	}
	/**
	 * The time values are returned as the raw strings received; no conversion to a number happens
	 * here.
	 */
	public String dameTiempoSinAnuncios()
	{
		return t_sin_anuncios;
	}
	public String dameTiempoSinAnunciosInicial()
	{
		return t_sin_anuncios_inicial;
	}
	public String dameTiempoSinAnunciosFinal()
	{
		return t_sin_anuncios_final;
	}
	public String dameSiAnuncioHome()
	{
		return anuncio_home;
	}
	public String dameSiAnuncioFinal()
	{
		return anuncio_final;
	}
}
