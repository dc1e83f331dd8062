// Stand-in for the measuring device's helper program (WFEGossenClient.exe), which the desktop
// program starts before it waits on port 4444 for the device (meter/MeterSocketConnection.java,
// meter/MeterDataTask.java). It connects to 127.0.0.1:4444 (retrying for up to 30 s), announces
// the device model and plays the device's side of the exchange:
//   RECEIVE: sends the 5-digit byte length and the JSON of the file named by GOSSEN_INPUT
//            ("00000" when there is none) and reads the program's answer;
//   SEND:    answers READY TO RECEIVE and writes all it then receives to the file named by
//            GOSSEN_OUTPUT.
// The model announced is the "model" value of the input file, SECUTEST when it has none; its
// "status" value, where it has one, is the answer to SEND in place of READY TO RECEIVE.
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GossenClient {

	public static void main(String[] args) throws Exception {
		String input = System.getenv("GOSSEN_INPUT");
		byte[] json = input != null && Files.exists(Path.of(input)) ? Files.readAllBytes(Path.of(input)) : new byte[0];
		Matcher model = Pattern.compile("\"model\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(json, StandardCharsets.UTF_8));
		Matcher status = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(json, StandardCharsets.UTF_8));
		try (Socket socket = connect()) {
			socket.setSoTimeout(30000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			send(out, (model.find() ? model.group(1) : "SECUTEST").getBytes(StandardCharsets.UTF_8));
			byte[] buffer = new byte[64];
			String direction = new String(buffer, 0, Math.max(in.read(buffer), 0), StandardCharsets.UTF_8);
			System.out.println("direction " + direction);
			if (direction.startsWith("RECEIVE")) {
				byte[] message = (String.format("%05d", json.length) + new String(json, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				send(out, message);
				System.out.println("answer " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} else if (direction.startsWith("SEND")) {
				send(out, (status.find() ? status.group(1) : "READY TO RECEIVE").getBytes(StandardCharsets.UTF_8));
				byte[] received = in.readAllBytes();
				Files.write(Path.of(System.getenv("GOSSEN_OUTPUT")), received);
				System.out.println("received " + received.length + " bytes");
			}
		}
	}

	private static Socket connect() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				return new Socket("127.0.0.1", 4444);
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** One message is one write, as the program reads each message with one read */
	private static void send(OutputStream out, byte[] message) throws Exception {
		out.write(message);
		out.flush();
	}
}
