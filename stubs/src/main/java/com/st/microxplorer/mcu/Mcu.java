// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

import com.st.microxplorer.mcu.rtos.RtosManager;
import com.st.microxplorer.util.LogicalParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The MCU model, loaded from a description file with one item a line:
 * mcu NAME, core NAME, priorityBits N, trustzone, lpbam, nvic NAME [secure|nonsecure],
 * ip NAME [used] [gpio|dma3], vector NAME | COMMENT | IP,IP [| flags].
 */
public class Mcu {

	/**
	 * LPBAM service of the MCU.
	 */
	public static class LPBAMService {
		private final boolean confMode;

		LPBAMService(boolean confMode) {
			this.confMode = confMode;
		}

		public boolean isLPBAMConfMode() {
			return confMode;
		}
	}

	final LogicalParser parser = new LogicalParser();

	private String name = "";
	private String core = "";
	private int priorityBits = 4;
	private boolean trustZone = false;
	private boolean lpbam = false;
	private final List<IP> ips = new ArrayList<>();
	private final List<NVICService> nvics = new ArrayList<>();
	private final RtosManager rtosManager = new RtosManager(this);

	/**
	 * Loads a description from a file, or else from a resource of that name.
	 */
	public static Mcu load(String path) throws IOException {
		File file = new File(path);
		InputStream in = file.exists() ? Files.newInputStream(file.toPath()) : Mcu.class.getResourceAsStream("/" + path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			return parse(reader);
		}
	}

	private static Mcu parse(BufferedReader reader) throws IOException {
		Mcu mcu = new Mcu();
		List<String[]> nvicLines = new ArrayList<>();
		List<String[]> vectorLines = new ArrayList<>();
		String line;
		while ((line = reader.readLine()) != null) {
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] words = line.split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			List<String> args = Arrays.asList(rest.split("\\s+"));
			switch (words[0]) {
			case "mcu":
				mcu.name = rest;
				break;
			case "core":
				mcu.core = rest;
				break;
			case "priorityBits":
				mcu.priorityBits = Integer.parseInt(rest);
				break;
			case "trustzone":
				mcu.trustZone = true;
				break;
			case "lpbam":
				mcu.lpbam = true;
				break;
			case "nvic":
				nvicLines.add(rest.split("\\s+"));
				break;
			case "ip":
				boolean used = args.contains("used");
				if (args.contains("gpio")) {
					mcu.ips.add(new GPIOService(mcu, args.get(0), used));
				} else if (args.contains("dma3")) {
					mcu.ips.add(new DMA3Service(mcu, args.get(0), used));
				} else {
					mcu.ips.add(new IP(mcu, args.get(0), used));
				}
				break;
			case "vector":
				vectorLines.add(rest.split("\\|"));
				break;
			default:
				throw new IOException("Unknown line in MCU description: " + line);
			}
		}
		for (String[] nvicLine : nvicLines) {
			NVICService nvic = new NVICService(mcu, nvicLine[0], nvicLine.length > 1 ? nvicLine[1] : null);
			mcu.nvics.add(nvic);
			mcu.ips.add(nvic);
		}
		// every NVIC service gets its own copy of the vectors
		for (NVICService nvic : mcu.nvics) {
			for (String[] fields : vectorLines) {
				List<String> vectorIps = new ArrayList<>();
				for (String vectorIp : fields[2].split(",")) {
					if (!vectorIp.isBlank()) {
						vectorIps.add(vectorIp.trim());
					}
				}
				HashSet<String> flags = new HashSet<>();
				if (fields.length > 3) {
					flags.addAll(Arrays.asList(fields[3].trim().split("\\s+")));
				}
				nvic.addVector(new NvicVector(nvic, fields[0].trim(), fields[1].trim(), vectorIps, flags));
			}
		}
		return mcu;
	}

	public String getName() {
		return name;
	}

	public String getCore() {
		return core;
	}

	int getPriorityBits() {
		return priorityBits;
	}

	public boolean getTrustZoneAvailable() {
		return trustZone;
	}

	public boolean getTrustZoneEnable() {
		return trustZone;
	}

	public boolean getLPBAMAvailable() {
		return lpbam;
	}

	public LPBAMService getLPBAMService() {
		return new LPBAMService(lpbam);
	}

	public RtosManager getRtosManager() {
		return rtosManager;
	}

	public List<NVICService> getNVICServiceList() {
		return nvics;
	}

	/**
	 * The IP instance of that name, or null.
	 */
	public IP getIP(String ipName) {
		for (IP ip : ips) {
			if (ip.getInstanceName().equals(ipName)) {
				return ip;
			}
		}
		return null;
	}

	/**
	 * Host side: the IP instances of the MCU, in the order of the description.
	 */
	public List<IP> getIPs() {
		return ips;
	}
}
