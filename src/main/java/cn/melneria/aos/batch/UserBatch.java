/*
 * Splits a user record file into per-table files: main parses the options and input path, and run
 * reads each line, checks its table number and base-36 id, and buffers the rewritten record in one
 * list per table. A list is appended to its file when it reaches batchSize, and any non-empty list
 * is written again after input ends. The count and errorCount counters are printed by main.
 */
package cn.melneria.aos.batch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBatch {

	String file;

	int batchSize = 1000;
	String output = "/tmp";
	int minTableNo = 11;
	int maxTableNo = 45;

	int count;
	int errorCount;

	static final String USAGE = "USAGE java -cp ... cn.melneria.aos.batch.UserBatch --batchSize=1000 "
			+ "--minTableNo=11 --maxTableNo=45 --output=/tmp /tmp/user.txt";

	private Map<String, List<String>> batchMap = new HashMap<String, List<String>>();

	public static void main(String[] args) {
		UserBatch userBatch = new UserBatch();
		long start = System.currentTimeMillis();
		try {
			userBatch.processArgs(args);
			userBatch.run();
		} catch (Exception ex) {
			System.out.println(userBatch);
			System.out.println(USAGE);
			ex.printStackTrace(System.out);
			System.exit(1);
		} finally {
			// This is skipped when the catch block calls System.exit, because the JVM halts there.
			System.out.println("Run with: " + userBatch.toString());
			System.out.println("Process records: " + userBatch.count
					+ ", error count: " + userBatch.errorCount);
			System.out.println("Time usage in seconds: "
					+ ((System.currentTimeMillis() - start) / 1000D));
		}
	}

	@Override
	public String toString() {
		return "\n\t--batchSize=" + batchSize + "\n\t--minTableNo="
				+ minTableNo + "\n\t--maxTableNo=" + maxTableNo + "\n\toutput="
				+ output + "\n\tfile=" + file;
	}

	void processArgs(String[] args) {
		for (String arg : args) {
			if (arg.startsWith("--")) {
				// With no '=', p is -1, so value becomes the whole argument.
				int p = arg.indexOf('=');
				String value = arg.substring(p + 1);

				if (arg.startsWith("--batchSize=")) {
					batchSize = Integer.parseInt(value);
				} else if (arg.startsWith("--minTableNo")) {
					minTableNo = Integer.parseInt(value);
				} else if (arg.startsWith("--maxTableNo")) {
					maxTableNo = Integer.parseInt(value);
				} else if (arg.startsWith("--output")) {
					output = value;
				}
			} else {
				file = arg;
			}
		}
	}

	void init() throws Exception {

	}

	void shutdown() {

	}

	void run() throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(file));

		String line = null;
		while ((line = br.readLine()) != null) {
			if ("".equals(line) || line.charAt(0) == '#') {
				continue;
			}

			count++;

			// line format: two-digit table number, base-36 id, then a tab and the rest of the record
			int pos = line.indexOf('\t');
			// Needs two table digits plus at least one id character before the tab; a missing tab
			// gives -1 and also fails.
			if (pos < 3) {
				errorCount++;
				continue;
			}

			String tableNo = line.substring(0, 2);
			try {
				int tn = Integer.parseInt(tableNo);
				if (tn < minTableNo || tn > maxTableNo) {
					errorCount++;
					continue;
				}
			} catch (Exception ex) {
				errorCount++;
				continue;
			}

			long id = 0;
			try {
				// For example, "12z\tabc" gives table "12" and id 35, and the record "35\tabc"
				// goes to user_12.
				id = Long.parseLong(line.substring(2, pos), 36);
			} catch (Exception ex) {
				errorCount++;
				continue;
			}

			String table = "user_" + tableNo;
			List<String> batch = batchMap.get(table);
			if (batch == null) {
				batch = new ArrayList<String>(batchSize);
				batchMap.put(table, batch);
			}
			// substring(pos) keeps the leading tab between the id and the rest of the record.
			batch.add(id + line.substring(pos));

			if (batch.size() >= batchSize) {
				writeFile(table, batch);
				// The list is cleared rather than removed, so later lines for this table reuse it.
				batch.clear();
			}
		}

		for (String table : batchMap.keySet()) {
			List<String> batch = batchMap.get(table);
			if (!batch.isEmpty()) {
				writeFile(table, batch);
			}
		}

		br.close();
	}

	void writeFile(String table, List<String> batch) throws Exception {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(output + "/"
				+ table + ".txt", true))) {
			for (String s : batch) {
				bw.write(s);
				bw.write('\n');
			}
		}
	}
}
