// Stand-in for the user's own program, which the launcher loads from a jar: it prints the arguments it received.
public class StandInApp {
	public static void main(String[] args) {
		for (String arg : args) {
			System.out.println("StandInApp got: " + arg);
		}
	}
}
