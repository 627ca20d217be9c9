package example;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.bigfile.BigFileConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the hosts, stores two files with the big-file client (type 3), lists them and fetches
 * one back. Arguments: two local files to store; without them it writes two of its own.
 */
public class BigFileExample {

	public static void main(String[] args) throws Exception {
		File[] files = new File[2];
		for (int i = 0; i < 2; i++) {
			if (args.length > i) {
				files[i] = new File(args[i]);
			} else {
				files[i] = File.createTempFile("example" + (i + 1) + "-", ".txt");
				Files.write(files[i].toPath(), ("file number " + (i + 1) + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		try (Hosts hosts = new Hosts().start()) {
			BigFileConfig config = new BigFileConfig();
			config.setHost(hosts.alluxioAddress());
			config.setEsHosts(hosts.esAddress());
			config.setEsClusterName(hosts.esCluster);
			config.setEsIndex("example");
			config.setUseEs(true);
			ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_BIG4PRODUCTION);
			client.setConfig(config);

			String dir = "/example" + System.currentTimeMillis();
			System.out.println("mkDir " + dir + " -> id " + client.mkDir(dir));
			for (File file : files) {
				String id = client.saveFile(file.getPath(), dir + "/" + file.getName());
				System.out.println("saveFile " + file + " -> " + dir + "/" + file.getName() + ", id " + id);
			}
			// the index makes new records searchable within a second
			Thread.sleep(1500);
			for (CloudFile f : client.listFileAndDir(dir)) {
				System.out.println("listed " + f.getPath() + " (" + f.getLength() + " bytes)");
			}
			String first = dir + "/" + files[0].getName();
			System.out.println("fetched " + first + ": "
					+ new String(client.fetchFileContent(first), StandardCharsets.UTF_8).trim());
			client.close();
		}
		System.exit(0);
	}
}
