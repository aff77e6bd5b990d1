package cz.talretro.service;

import cz.talretro.util.DirectoryDetection;
import cz.talretro.util.WSOSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Pomocna trida pro nahrani hesla do postgresql (jen pro linux a windows), pro zalohovani a import zalohy pomoci
 * pgsql binarek.
 */
public class PgPassFileHelper {

	private final String host;

	private final String port;

	private final String login;

	private final String heslo;

	private final String clientId;

	public PgPassFileHelper(String host, String port, String login, String heslo, String clientId) {
		this.host = host;
		this.port = port;
		this.login = login;
		this.heslo = heslo;
		this.clientId = clientId;
	}

	/**
	 * Vytvori docasny soubor s heslem pro postgresql (pgpass.conf / .pgpass).
	 * A nastavi mu unixova prava (600)
	 *
	 * @return vrati plnou cestu k vytvorenemu souboru
	 * @throws cz.talretro.service.WSServerRTException
	 */
	public String createPgPassFile() throws WSServerRTException {
		// The path is under a directory named by clientId, so each client gets its own password
		// file.
		String pgPass = getOrCreatePgPassFilePath();

		if (pgPass == null) {
			throw new WSServerRTException("zalohovatDBPGPassNenalezen");
		}

		File pgpass = new File(pgPass);
		try {
			// FileOutputStream truncates an existing file, so every call rewrites the credentials
			// from scratch.
			createFakedPgPassFile(pgpass);
		} catch (IOException ioexc) {
			throw new WSServerRTException("zalohovatDBChybaPrejmenovani", ioexc);
		}

		// Permissions are set only after the content is written. On Unix, libpq ignores a password
		// file that is readable by group or others.
		setOnlyUserFileAccess(pgpass);

		return pgPass;
	}

	/**
	 * Nastavi procesu cestu k souboru s heslem.
	 *
	 * @param pb
	 * @exception cz.talretro.service.WSServerRTException
	 */
	public void applyTo(ProcessBuilder pb) throws WSServerRTException {
		// odstrani promennou PGPASSWORD a nastavi cestu k souboru s heslem
		pb.environment().remove("PGPASSWORD");
		// PGPASSWORD takes precedence over the password file, so it is removed to make the process
		// use the file created here.
		pb.environment().put("PGPASSFILE", this.createPgPassFile());
	}

	public void rollBackPgPassFileChanges() throws WSServerRTException {

		// This computes the same path as createPgPassFile, and creates the directory again if it
		// is missing.
		String pgPass = getOrCreatePgPassFilePath();

		File fake = new File(pgPass);
		if (fake.exists()) {
			fake.delete();
		}

		// nakonec smaz i adresar
		int lastSep = pgPass.lastIndexOf(File.separator);
		// This is the clientId directory. File.delete removes a directory only when it is empty.
		fake = new File(pgPass.substring(0, lastSep));
		if (fake.exists()) {
			fake.delete();
		}

	}

	/**
	 * Vytvori soubor s pristupovymi udaji ve formatu pgpass
	 */
	private void createFakedPgPassFile(File pgPass)
			throws IOException {

		// Writes a single pgpass line, host:port:database:user:password, with no trailing newline.
		// The "*" matches any database name.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(pgPass), StandardCharsets.UTF_8)) {
			StringBuilder buff = new StringBuilder();
			buff.append(this.host).append(":");
			buff.append(this.port).append(":");
			buff.append("*").append(":");
			buff.append(escapePgPass(this.login)).append(":");
			buff.append(escapePgPass(this.heslo));

			writer.write(buff.toString());
		}
	}

	/**
	 * Oescapuje znaky ':' a '\' podle formatu pgpass.
	 */
	private static String escapePgPass(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace(":", "\\:");
	}

	/**
	 * Na unixu a macu nastavi souboru prava tak, aby k nemu mel pristup pouze jeho vlastnik (chmod 600).
	 *
	 * @param pgpass
	 * @exception cz.talretro.service.WSServerRTException
	 */
	private void setOnlyUserFileAccess(File pgpass) throws WSServerRTException {
		if (WSOSUtil.isUnix() || WSOSUtil.isMac()) {

			try {
				ProcessBuilder pb = new ProcessBuilder("chmod", "0600", pgpass.getCanonicalPath());
				Process mainProc = pb.start();

				boolean running = true;
				boolean interrupted = false;
				// An interrupt does not end the wait. waitFor is called again until chmod has
				// exited.
				while (running) {
					try {
						int exit = mainProc.waitFor();
						if (interrupted) {
							Thread.currentThread().interrupt();
						}
						if (exit != 0) {
							throw new WSServerRTException("zalohovatDBChybaPrikazuChmod");
						} else {
							running = false;
						}
					} catch (InterruptedException ignored) {
						interrupted = true;
					}
				}

			} catch (IOException ioexc) {
				throw new WSServerRTException("zalohovatNenalezenChmod", ioexc);
			}

		} else if (!WSOSUtil.isWindows()) {
			// This is reached after the file has already been written, so the file stays on disk.
			throw new UnsupportedOperationException("Nepodporovaný operační systém u zálohování.");
		}
	}

	/**
	 * Vraci nebo vytvori cestu ke konfiguracnimu souboru k postgresql
	 *
	 * @return vraci plnou cestu k souboru
	 * @throws cz.talretro.service.WSServerRTException
	 */
	private String getOrCreatePgPassFilePath() throws WSServerRTException {
		// cesta k souboru se lisi podle OS:
		// Win - <datovy adresar winstromu>tmp\<clientId>\pgpass.conf (pripadne %TEMP%\<clientId>\pgpass.conf)
		// ostatni - <java.io.tmpdir>/<clientId>/.pgpass
		StringBuilder buff = new StringBuilder();
		if (WSOSUtil.isWindows()) {
			// datovy adresar winstromu, jinak TEMP
			String tmpCesta = DirectoryDetection.getTalretroDataDir();
			if (tmpCesta == null) {
				tmpCesta = System.getenv("TEMP");
			} else {
				// "tmp" is appended without a separator, so the data directory value has to end
				// with one already.
				tmpCesta += "tmp";
			}

			buff.append(tmpCesta);
			buff.append(File.separator);
			buff.append(this.clientId);
			buff.append(File.separator);

			File path = new File(buff.toString());
			// If a plain file exists at this path, mkdirs fails and the exception is thrown.
			if (!path.exists() || !path.isDirectory()) {
				// vytvorit celou strukturu adresaru...
				if (!path.mkdirs()) {
					throw new WSServerRTException("zalohovatNelzeVytvoritAdresarProPgConf",
							new FileNotFoundException(buff.toString()));
				}
			}

			buff.append("pgpass.conf");
		} else {
			// tmp podadresar s id clienta
			buff.append(System.getProperty("java.io.tmpdir"));
			buff.append(File.separator);
			buff.append(this.clientId);
			buff.append(File.separator);

			File path = new File(buff.toString());
			if (!path.exists() || !path.isDirectory()) {
				// vytvorit celou strukturu adresaru...
				if (!path.mkdirs()) {
					throw new WSServerRTException("zalohovatNelzeVytvoritAdresarProPgConf",
							new FileNotFoundException(buff.toString()));
				}
			}

			// adresar smi cist a menit jen jeho vlastnik (chmod 700)
			if (!path.setReadable(false, false) || !path.setWritable(false, false) || !path.setExecutable(false, false)
					|| !path.setReadable(true, true) || !path.setWritable(true, true) || !path.setExecutable(true, true)) {
				throw new WSServerRTException("zalohovatNelzeVytvoritAdresarProPgConf",
						new FileNotFoundException(buff.toString()));
			}

			buff.append(".pgpass");
		}

		return buff.toString();
	}
}
