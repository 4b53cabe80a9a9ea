package valraria.editors;

/**
 * Code generation options edited by ValraRiaConfig. jmx defaults to false.
 */
public class ValraRiaOptions {
	public boolean jmx = false;
	
	@Override
	public String toString() {
		return "jmx = " + jmx;
	}
}
