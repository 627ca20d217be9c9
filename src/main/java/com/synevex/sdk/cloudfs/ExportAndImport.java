package com.synevex.sdk.cloudfs;

import com.synevex.sdk.cloudfs.exception.DirExistException;
import com.synevex.sdk.cloudfs.exception.ImportErrorCheckException;
import com.synevex.sdk.cloudfs.exception.UndoExcpetion;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RegexpQueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the index client, the index name and type, content streams, the write into the
 * target file system and the directory listing through the abstract methods at the end.
 */
public abstract class ExportAndImport implements ICloudFsClient {

	private static Logger LOG = LoggerFactory.getLogger(ExportAndImport.class);

	/**
	 * Names written inside each export page directory (csv, data, error) and at the top of an
	 * export run (root.path, the merged export.error, export.log and, after an error re-export,
	 * export.error.log).
	 */
	public static final String EXPORT_CSV_FILE = "export.csv";
	public static final String EXPORT_DATA_FILE = "export.data";
	public static final String EXPORT_ROOT_FILE = "root.path";
	public static final String EXPORT_ERROR_FILE = "export.error";
	public static final String EXPORT_ERROR_LOG_FILE = "export.error.log";
	public static final String EXPORT_LOG_FILE = "export.log";

	/**
	 * Import picks a subdirectory's CSV and data files by name suffix, so any name ending in csv
	 * or data matches; import.log.tmp holds a retry pass's log until it replaces import.log.
	 */
	public static final String IMPORT_CSV_FILE_POSTFIX = "csv";
	public static final String IMPORT_DATA_FILE_POSTFIX = "data";
	public static final String IMPORT_ROOT_FILE = "root.path";
	public static final String IMPORT_LOG_FILE = "import.log";
	public static final String IMPORT_LOG_TMP_FILE = "import.log.tmp";
	public static final String IMPORT_ERROR_FILE = "import.error";

	// 成功标识位
	public static final String SUCCESS = "true";
	/**
	 * Written as the last tab column of re-exported status lines, where appendError keeps the
	 * lines ending in false.
	 */
	public static final String FAILED = "false";

	/**
	 * Number of index hits one Export task fetches; exportFiles derives the page count from it.
	 */
	private int pageSize = 10000;

	/**
	 * Fixed pool size used by every import and export phase; Executors.newFixedThreadPool rejects
	 * values below 1.
	 */
	private int threadSize = 8;

	/**
	 * Milliseconds between checks for pool termination, so a phase returns up to this long after
	 * its last task ends.
	 */
	private long sleepTime = 10 * 1000;

	/**
	 * When true, an Import task whose row loop throws deletes the files it had already written
	 * successfully.
	 */
	private boolean correct = true;

	/**
	 * Upper bound on importErrors passes that importFiles runs after the first import.
	 */
	private int retry = 3;

	@Override
	public Result importErrors(String dir, String path) throws Exception {
		File dataDir = new File(path);
		File[] dataDirs = dataDir.listFiles();

		String rootPath = getRootPath(path);

		ExecutorService pool = Executors.newFixedThreadPool(getThreadSize());

		Result result = new Result();

		for (File dd : dataDirs) {
			if (dd.isDirectory()) {
				File logFile = new File(dd.getPath() + File.separator + IMPORT_LOG_FILE);
				File errorFile = new File(dd.getPath() + File.separator + IMPORT_ERROR_FILE);
				if (!errorFile.exists() || !errorFile.isFile()) {
					throw new ImportErrorCheckException("error file not exist.");
				}
				if (errorFile.length() > 0) {
					File dataFile = getDataFile(dd);
					// The data file is the first file in the subdirectory whose name ends in data,
					// as found by getDataFile.
					pool.submit(new ImportError(errorFile, dataFile, logFile, rootPath, dir, result));
				}
			}
		}

		pool.shutdown();

		// Polls until every queued task has finished, so the shared result is complete before it
		// is stamped and returned.
		while (!pool.isTerminated()) {
			Thread.sleep(getSleepTime());
		}
		
		// correctLog then concatenates the new import.log of every subdirectory into one
		// timestamped file under path and deletes the per-subdirectory logs. Only that file's name
		// goes into the result.
		result.setEnd(new Date());
		
		// collect logFile
		result.setLogFile(correctLog(dataDir));

		return result;
	}

	/**
	 * Retry task for one subdirectory. It rewrites each failed row's file from the data file and
	 * logs the new outcome to import.log.tmp. Then it swaps that log in as import.log and
	 * regenerates import.error from it.
	 */
	class ImportError implements Runnable {

		private File dataFile;

		private File logFile;

		private File errorFile;

		private File logTmpFile;

		private String rootPath;

		private String dir;

		private Result result;

		public ImportError(File errorFile, File dataFile, File logFile, String rootPath, String dir, Result result) {
			this.dataFile = dataFile;
			this.logFile = logFile;
			this.errorFile = errorFile;
			// The temporary log sits beside import.log, so the final rename stays within one
			// directory.
			this.logTmpFile = new File(logFile.getParent() + File.separator + IMPORT_LOG_TMP_FILE);
			this.rootPath = rootPath;
			this.dir = dir;
			this.result = result;
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = null;
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(errorFile);
					reader = new BufferedReader(fileReader);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				FileOutputStream logTmpFileOut = null;
				try {
					logTmpFileOut = new FileOutputStream(logTmpFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				RandomAccessFile data = null;
				try {
					data = new RandomAccessFile(dataFile, "rw");
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				try {
					// If any of the three opens failed, no row is processed, yet the outer finally
					// still deletes import.log and import.error.
					if (reader != null && logTmpFileOut != null && data != null) {
						String line = null;
						int total = 0;
						int error = 0;
						try {
							while ((line = reader.readLine()) != null) {
								// Rows have the eleven CSV columns plus the status column the
								// first import added: 0 name, 2 source path, 9 offset and 10
								// length in the data file, 11 status.
								String[] metaData = line.split("\t");
								String fileName = metaData[0];
								String srcPath = metaData[2];
								String[] srcDir = FileUtil.splitFilePath(srcPath);

								long offset = Long.parseLong(metaData[9]);
								long length = Long.parseLong(metaData[10]);
								// A row already marked true is copied to the new log unchanged and
								// counted in neither total nor error.
								if (Boolean.parseBoolean(metaData[11])) {
									writeLog(logTmpFileOut, line, true, false);
									continue;
								}

								boolean flag = false;

								// Maps the first part of FileUtil.splitFilePath onto dir with a
								// regex replaceFirst of rootPath. For example, root /a, dir /x and
								// a first part /a/b give /x/b. With root / and dir /x the
								// replacement becomes /x/, so /c gives /x/c. A trailing slash is
								// then dropped.
								String target = dir;
								if ("/".equals(rootPath) && !dir.equals("/")) {
									target = dir + "/";
								}
								target = srcDir[0].replaceFirst(rootPath, target);
								if (target.endsWith("/")) {
									target = target.substring(0, target.length() - 1);
								}

								try {
									// Clears whatever sits at target/fileName first, so write2Fs
									// starts from nothing. A leading // arises when root is /a and
									// dir is /, which turns /a/b into //b, so it is collapsed
									// here. The local dir shadows the field only inside this
									// block, and any failure here is ignored.
									String dir = target.startsWith("//") ? target.substring(1) : target;
									if (!dir.endsWith("/")) {
										dir = dir + "/";
									}
									dir = dir + fileName;
									// 删除文件夹或文件
									if (exist(dir)) {
										deleteFile(dir);
									}
								} catch (Exception e) {
								}

								try {
									// write2Fs gets the shared data file with the row's offset and
									// length; an exception is recorded as a failed row.
									flag = write2Fs(data, offset, length, fileName,target);
								} catch (Exception e) {
									flag = false;
									e.printStackTrace();
								}

								// getLine drops the old status column, so the row again ends with
								// exactly one flag, now this attempt's result.
								writeLog(logTmpFileOut, getLine(line), flag,true);

								total++;

								if (!flag) {
									error++;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The counts cover rows attempted in this pass. If a read error ends the
						// loop early, the counts reached so far are still added.
						result.add(total, error);
					}
				} finally {
					if (logTmpFileOut != null) {
						try {
							logTmpFileOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (fileReader != null) {
						try {
							fileReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				// Runs even after an exception. The old log and error file are removed, the
				// temporary log becomes import.log, and import.error is rebuilt from it, so the
				// next pass sees only rows still failing.
				logFile.delete();
				errorFile.delete();
				logTmpFile.renameTo(logFile);
				collectErrorLog();
			}
		}

		/**
		 * Returns the row up to, not including, its last tab: "a\tb\tfalse" gives "a\tb".
		 */
		private String getLine(String line) {
			int index = line.lastIndexOf("\t");
			return line.substring(0, index);
		}

		/**
		 * Copies each import.log row whose column 11 does not parse as true into a fresh
		 * import.error, unchanged. If import.log cannot be opened, a RuntimeException leaves the
		 * task.
		 */
		private void collectErrorLog() {
			File errorFile = new File(logFile.getParent() + File.separator + IMPORT_ERROR_FILE);

			FileOutputStream errorFileOut = null;
			BufferedReader logFileIn = null;
			String srcLine;
			try {
				errorFileOut = new FileOutputStream(errorFile);
				logFileIn = new BufferedReader(new FileReader(logFile));
				srcLine = null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			try {
				while ((srcLine = logFileIn.readLine()) != null) {
					// 记录数据信息
					String[] metaData = srcLine.split("\t");
					boolean flag = Boolean.parseBoolean(metaData[11]);
					if (!flag) {
						writeLog(errorFileOut, srcLine, flag,false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (errorFileOut != null) {
					try {
						errorFileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (logFileIn != null) {
					try {
						logFileIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Returns the first regular file, in listFiles order, whose name ends in data, or null when
	 * there is none.
	 */
	private File getDataFile(File dd) {
		File[] files = dd.listFiles();
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(IMPORT_DATA_FILE_POSTFIX)) {
				return file;
			}
		}
		return null;
	}

	@Override
	public Result importFiles(String dir, String path) throws Exception {

		File dataDir = new File(path);
		File[] dataDirs = dataDir.listFiles();

		String rootPath = getRootPath(path, dir);

		if (checkImportFile(dataDirs)) {

			Result result = new Result();
			result.setTargetPath(dir);

			ExecutorService pool = Executors.newFixedThreadPool(getThreadSize());

			for (File dd : dataDirs) {
				if (dd.isDirectory()) {
					// Every subdirectory is imported whatever its name, including error_N
					// directories from a re-export.
					pool.submit(new Import(dir, dd, rootPath, result, correct));
				}
			}

			pool.shutdown();

			while (!pool.isTerminated()) {
				Thread.sleep(getSleepTime());
			}

			List<String> logFiles = new ArrayList<>();
			// Merging deletes the per-subdirectory import.log files before the retries, so each
			// importErrors pass produces a log holding only that pass's rows.
			String logFile = correctLog(dataDir);
			result.setLogFile(logFile);
			
			long errorImport = 0;
			Result errorResult = null;
			// For example, a first pass of 100 rows with 5 errors, followed by a retry with 5 rows
			// and 2 errors and then a retry with 2 rows and 0 errors, gives errorImport 3 + 2 = 5
			// and stops the loop. The first iteration always runs, because errorResult starts as
			// null.
			int retry = this.retry;
			while(retry > 0 && (errorResult==null || errorResult.getError()!=0)){
				errorResult = importErrors(dir, path);
				logFiles.add(errorResult.getLogFile());
				retry--;
				errorImport += (errorResult.getTotal()-errorResult.getError());
			}
			// The reported error becomes first-pass errors minus rows fixed by retries (5 - 5 = 0
			// above); the total stays at the first-pass count.
			result.setError(result.getError()-errorImport);
			result.setEnd(new Date());
			//errorlog合并
			mergeLog(logFiles, result.getLogFile(), path);
			return result;
		}
		return null;
	}
	
	/**
	 * Seeks to the end of path/logFile and appends every line of each listed retry log under the
	 * same path. Each listed file is deleted afterwards, whether or not it had content. If the
	 * main log cannot be opened, log stays null and the first append throws inside the outer try,
	 * where it is printed.
	 */
	private void mergeLog(List<String> errorLogFiles,String logFile,String path){
		RandomAccessFile log = null;
		try {
			log = new RandomAccessFile(path+File.separator+logFile, "rw");
			log.seek(log.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			for(String errorLog:errorLogFiles){
				File errorLogFile = new File(path+File.separator+errorLog);
				if(errorLogFile.exists() && errorLogFile.length()>0){
					BufferedReader br = null;
					try {
						FileInputStream fileInputStream = new FileInputStream(errorLogFile);
						InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
						br = new BufferedReader(inputStreamReader);
						String line = null;
						while((line=br.readLine()) != null){
							log.write((line+"\n").getBytes());
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally{
						if(br != null){
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				errorLogFile.delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(log != null){
				try {
					log.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Concatenates the import.log of every subdirectory of dataDir into a new file named
	 * import.log followed by the current millisecond count. Each source log is deleted even when
	 * reading it failed. Returns only the name, which callers resolve against the same directory.
	 */
	private String correctLog(File dataDir) throws FileNotFoundException {
		// 记录日志信息
		File logFile = new File(dataDir.getPath() + File.separator + IMPORT_LOG_FILE + System.currentTimeMillis());
		FileOutputStream fout = new FileOutputStream(logFile);
		File[] files = dataDir.listFiles();
		try {
			for (File f : files) {
				if (f.isDirectory()) {

					File log = new File(f.getPath() + File.separator + IMPORT_LOG_FILE);
					if (log.exists()) {
						BufferedReader br = null;
						try {
							FileInputStream fin = new FileInputStream(log);
							br = new BufferedReader(new InputStreamReader(fin));
							String line = br.readLine();
							while (line != null) {
								// Lines are re-terminated with \n, so the merged file uses one
								// line ending throughout.
								fout.write((line + "\n").getBytes());
								line = br.readLine();
							}
						} catch (Exception e) {
							LOG.error(e.getMessage(), e);
						} finally {
							if (br != null) {
								try {
									br.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							log.delete();
						}
					}
				}
			}
		} finally {
			try {
				fout.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return logFile.getName();
	}

	/**
	 * First-pass task for one export subdirectory. It writes every CSV row's file back into the
	 * file system and logs each row with its outcome.
	 */
	class Import implements Runnable {

		private String rootPath;

		private String dir;

		private File csv;

		private RandomAccessFile data;

		private File logFile;

		private File errorFile;

		private Result result;
		
		private boolean correct = true;

		/**
		 * Runs on the submitting thread. If several files share a suffix, the last one in
		 * listFiles order wins, and the data file is opened read-only.
		 */
		public Import(String dir, File path, String rootPath, Result result,boolean correct) {
			this.dir = dir;
			this.rootPath = rootPath;
			File[] files = path.listFiles();
			for (File file : files) {
				if (file.getName().endsWith(IMPORT_CSV_FILE_POSTFIX)) {
					csv = file;
				} else if (file.getName().endsWith(IMPORT_DATA_FILE_POSTFIX)) {
					try {
						data = new RandomAccessFile(file, "r");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			logFile = new File(path.getPath() + File.separator + IMPORT_LOG_FILE);
			errorFile = new File(path.getPath() + File.separator + IMPORT_ERROR_FILE);
			this.result = result;
			this.correct = correct;
		}

		@Override
		public void run() {
			int total = 0;
			int error = 0;

			FileOutputStream logFileOut = null;
			BufferedReader csvReader = null;
			String srcLine;
			try {
				// Opening the log truncates any earlier import.log. A missing CSV ends the task
				// with a RuntimeException before any row is read.
				logFileOut = new FileOutputStream(logFile);
				csvReader = new BufferedReader(new FileReader(csv));
				srcLine = null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			try {
				while ((srcLine = csvReader.readLine()) != null) {

					// 记录数据信息
					String[] metaData = srcLine.split("\t");

					// Column positions follow writeCsv: 0 name, 2 path, 9 offset and 10 length in
					// the data file.
					String fileName = metaData[0];
					String srcPath = metaData[2];
					String[] srcDir = FileUtil.splitFilePath(srcPath);

					long offset = Long.parseLong(metaData[9]);
					long length = Long.parseLong(metaData[10]);

					boolean flag = false;

					try {

						String target = dir;
						if ("/".equals(rootPath) && !dir.equals("/")) {
							target = dir + "/";
						}
						// Same regex mapping as in ImportError: root /a and dir /x turn /a/b into
						// /x/b.
						target = srcDir[0].replaceFirst(rootPath, target);
						if (target.endsWith("/")) {
							target = target.substring(0, target.length() - 1);
						}

						try {
							String dir = target.startsWith("//") ? target.substring(1) : target;
							if (!dir.endsWith("/")) {
								dir = dir + "/";
							}
							dir = dir + fileName;
							// 删除文件夹或文件
							if (exist(dir)) {
								deleteFile(dir);
							}
						} catch (Exception e) {
						}

							// Unlike ImportError, the collapsed form without the leading // is
							// also what write2Fs receives.
							flag = write2Fs(data, offset, length, fileName,target.startsWith("//") ? target.substring(1) : target);
					} catch (Exception e) {
						flag = false;
						e.printStackTrace();
					}

					// Appends a tab and the outcome, producing the twelve-column rows that
					// collectErrorLog and importErrors read at index 11.
					writeLog(logFileOut, srcLine, flag,true);

					total++;

					if (!flag) {
						error++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Reached when something outside the per-row try fails, such as a short row or an
				// unparsable offset, which stops this whole file. With correct set, the rows
				// already logged true are undone.
				if(correct){
					correct(logFile);
				}
			} finally {
				try {
					csvReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (logFileOut != null) {
					try {
						logFileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Runs even after a stopped loop, so import.error lists the false rows written so far.
			// total and error count only the rows reached.
			collectErrorLog();
			result.add(total, error);
		}
		
		/**
		 * Reads the log written so far, which is complete up to the last row because writeLog
		 * flushes each line. For each successful row it deletes the path in column 2 with rootPath
		 * literally replaced by dir at every occurrence, unlike the regex replaceFirst used when
		 * writing.
		 */
		private void correct(File logFile){
			BufferedReader csvReader = null;
			try{
				csvReader = new BufferedReader(new FileReader(logFile));
				String line = null;
				while((line = csvReader.readLine()) != null){
					String[] meta = line.split("\t");
					boolean flag = Boolean.parseBoolean(meta[meta.length- 1]);
					if(flag){
						deleteFile(meta[2].replace(rootPath, dir));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Rebuilds import.error from import.log by keeping the rows whose column 11 is not true,
		 * copied without an extra column.
		 */
		private void collectErrorLog(){
			FileOutputStream errorFileOut = null;
			BufferedReader logFileIn = null;
			String srcLine;
			try {
				errorFileOut = new FileOutputStream(errorFile);
				logFileIn = new BufferedReader(new FileReader(logFile));
				srcLine = null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			try {
				while ((srcLine = logFileIn.readLine()) != null) {
					// 记录数据信息
					String[] metaData = srcLine.split("\t");
					boolean flag = Boolean.parseBoolean(metaData[11]);
					if (!flag) {
						writeLog(errorFileOut, srcLine, flag,false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (errorFileOut != null) {
					try {
						errorFileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (logFileIn != null) {
					try {
						logFileIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * With append, adds a tab and the flag as a new last column; without it, the line is copied as
	 * is. Flushing after each line keeps the file current for readers such as correct while it is
	 * still open.
	 */
	private void writeLog(FileOutputStream outputStream, String srcLine, boolean isSuc,boolean append)
			throws IOException {

		String message = null;
		if (append) {
			message = srcLine + "\t" + isSuc + "\n";
		} else {
			message = srcLine + "\n";
		}
		outputStream.write(message.getBytes());
		outputStream.flush();
	}

	/**
	 * Returns only the first line of root.path, which is the exported root, or null for an empty
	 * file; path may or may not end in the separator.
	 */
	private String getRootPath(String path) throws Exception {
		BufferedReader csvReader = null;
		try {
			String rootPathFilePath = path.endsWith(File.separator) ? path + IMPORT_ROOT_FILE
					: path + File.separator + IMPORT_ROOT_FILE;
			csvReader = new BufferedReader(new FileReader(rootPathFilePath));
			String root = csvReader.readLine();
			return root;
		} finally {
			if (csvReader != null) {
				try {
					csvReader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The first line of root.path is the exported root and the rest are directories beneath it.
	 * Each line, including the root, is mapped onto dir as in Import and created with mkDir: root
	 * /a and dir /x give /x, then /a/b gives /x/b. Results that are empty or / are skipped.
	 * DirExistException and UndoExcpetion are ignored, while any other exception aborts the
	 * import.
	 */
	private String getRootPath(String path, String dir) throws Exception {
		BufferedReader csvReader = null;
		try {
			String rootPathFilePath = path.endsWith(File.separator) ? path  + IMPORT_ROOT_FILE
					: path + File.separator + IMPORT_ROOT_FILE;
			csvReader = new BufferedReader(new FileReader(rootPathFilePath));
			String root = csvReader.readLine();
			String p = root;
			while (p != null) {
				String d = dir;
				
				if ("/".equals(root) && !dir.equals("/")) {
					d = dir + "/";
				}
				
				d = p.replaceFirst(root, d);

				if (d.endsWith("/")) {
					d = d.substring(0, d.length() - 1);
				}

				try {
					if (d != null && !d.isEmpty() && !"/".equals(d)) {
						mkDir(d);
					}
				} catch (Exception e) {
					if (!(e instanceof DirExistException) && !(e instanceof UndoExcpetion)) {
						throw e;
					}
				}
				p = csvReader.readLine();
			}
			return root;
		} finally {
			if (csvReader != null) {
				try {
					csvReader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns false as soon as a subdirectory lacks export.csv or export.data. Top-level plain
	 * files such as root.path and the logs are not checked.
	 */
	private boolean checkImportFile(File[] dataDirs) {
		for (File dd : dataDirs) {
			if (dd.isDirectory()) {
				if (!new File(dd.getPath() + File.separator + EXPORT_CSV_FILE).exists()
						|| !new File(dd.getPath() + File.separator + EXPORT_DATA_FILE).exists()) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public Result exportErrorFiles(String dir, String path) throws Exception {

		Result result = new Result();
		result.setTargetPath(path);

		File errorDir = createErrorDir(path);

		FileInputStream inputStream = new FileInputStream(path + File.separator + EXPORT_ERROR_FILE);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		ICloudIndexClient ic = getCloudIndexClient();
		String index = getCloudIndexName();
		String docType = getCloudIndexDocType();

		ExecutorService pool = Executors.newFixedThreadPool(getThreadSize());

		RandomAccessFile dataOutputStream = new RandomAccessFile(
				errorDir.getPath() + File.separator + EXPORT_DATA_FILE, "rw");
		FileOutputStream csvOutputStream = new FileOutputStream(errorDir.getPath() + File.separator + EXPORT_CSV_FILE);
		FileOutputStream errorOutputStream = new FileOutputStream(
				errorDir.getPath() + File.separator + EXPORT_ERROR_FILE);

		long count = 0;

		try {
			String line = reader.readLine();

			while (line != null) {
				String[] errorData = line.split("\t");
				if (line.startsWith("[page]")) {
					int pn = Integer.parseInt(errorData[1]);
					int ps = Integer.parseInt(errorData[2]);
					// Passing path plus a separator makes Export write into path/pn/, replacing
					// that page's earlier files.
					pool.submit(new Export(ic, index, docType, dir, path + File.separator, pn, ps, result));
					count += ps;
				} else {
					count++;
					CloudFile cloudFile = getFileById(errorData[2]);
					boolean flag = false;
					// Marks where this file's bytes start, so a failure can rewind the data file
					// and let the next file overwrite the partial bytes.
					long pi = dataOutputStream.getFilePointer();
					try {
						flag = exportError(errorDir.getName(), cloudFile, pi, dataOutputStream, csvOutputStream,
								errorOutputStream);
						// Status line columns: [data], path, id, [page], dir, message, then true
						// or false; appendError keeps only the lines ending in false.
						StringBuffer errorStr = new StringBuffer();
						errorStr.append("[data]").append("\t").append(cloudFile.getPath()).append("\t")
								.append(cloudFile.getId()).append("\t").append("[page]").append("\t").append(dir)
								.append("\t").append(flag ? "success" : "failed").append("\t").append(flag ? SUCCESS : FAILED).append("\n");
						errorOutputStream.write(errorStr.toString().getBytes());
					} catch (Exception e) {

						String message = e.getMessage();
						message = message.indexOf("\n") == -1 ? message : message.substring(0, message.indexOf("\n"));
						StringBuffer errorStr = new StringBuffer();
						errorStr.append("[data]").append("\t").append(cloudFile.getPath()).append("\t")
								.append(cloudFile.getId()).append("\t").append("[page]").append("\t").append(dir)
								.append("\t").append(message).append("\t").append(FAILED).append("\n");
						errorOutputStream.write(errorStr.toString().getBytes());

						dataOutputStream.seek(pi);

						e.printStackTrace();
					}

					if (flag) {
						result.add(1, 0);
					} else {
						result.add(1, 1);
					}
				}
				line = reader.readLine();
			}
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dataOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				errorOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				csvOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				pool.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		while (!pool.isTerminated()) {
			Thread.sleep(getSleepTime());
		}

		// The merged status of this re-run goes to export.error.log, so the first export's
		// export.log is left as it was.
		File lf = new File(path + File.separator + EXPORT_ERROR_LOG_FILE);

		collectErrorFile(path, lf);
		result.setEnd(new Date());

		return result;
	}

	/**
	 * Copies one file's content into the shared data file in 1024-byte reads, then writes its CSV
	 * row with start offset pi and the byte count. For example, a 300-byte file at pi 0 gets
	 * offset 0 and length 300, and the next file starts at 300. A copy failure writes a status
	 * line ending in the message, rewinds to pi and returns false. A CSV failure writes a [csv]
	 * line and rewinds, yet the method returns true, because flag reflects the copy alone.
	 */
	private boolean exportError(String dir, CloudFile cloudFile, long pi, RandomAccessFile dataOutputStream,
			FileOutputStream csvOutputStream, FileOutputStream errorOutputStream) throws IOException {
		InputStream inputStream = null;

		long fileLength = 0;
		boolean flag = false;
		try {
			inputStream = getInputStreamFromFs(cloudFile.getTfsname());
			byte[] bytes = new byte[1024];
			int n = inputStream.read(bytes);
			while (n != -1) {
				dataOutputStream.write(bytes, 0, n);
				fileLength += n;

				n = inputStream.read(bytes);
			}
			flag = true;
		} catch (Exception e) {

			String message = e.getMessage();
			message = message.indexOf("\n") == -1 ? message : message.substring(0, message.indexOf("\n"));
			String errorData = "[data]\t" + cloudFile.getPath() + "\t" + cloudFile.getId() + "\t" + "[page]" + "\t"
					+ dir + "\t" + message + "\n";
			errorOutputStream.write(errorData.getBytes());

			dataOutputStream.seek(pi);
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (flag) {
			try {
				writeCsv(cloudFile, pi, fileLength, csvOutputStream);
			} catch (Exception e) {
				String errorData = "[csv]\t" + cloudFile.getPath() + "\t" + cloudFile.getId() + "\t" + "[page]" + "\t"
						+ dir + "\t" + e.getMessage() + "\n";
				errorOutputStream.write(errorData.getBytes());

				dataOutputStream.seek(pi);
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Eleven tab-separated columns: name, date, path, parent, file, tfsname, length, delflag,
	 * token, offset and length in the data file.
	 */
	private void writeCsv(CloudFile cloudFile, long offset, long length, OutputStream outputStream) throws IOException {
		String line = cloudFile.getName() + "\t" + cloudFile.getDate() + "\t" + cloudFile.getPath() + "\t"
				+ cloudFile.getParent() + "\t" + cloudFile.getFile() + "\t" + cloudFile.getTfsname() + "\t"
				+ cloudFile.getLength() + "\t" + cloudFile.getDelflag() + "\t" + cloudFile.getToken() + "\t" + offset
				+ "\t" + length + "\n";
		outputStream.write(line.getBytes());
	}

	/**
	 * Creates the first of error_0, error_1 and so on under path that does not exist yet.
	 */
	private File createErrorDir(String path) {
		int i = 0;
		File file = new File(path + File.separator + "error_" + i);
		while (file.exists()) {
			i++;
			file = new File(path + File.separator + "error_" + i);
		}
		file.mkdir();
		return file;
	}

	@Override
	public Result exportFiles(String dir, String path) throws Exception {

		Result result = new Result();

		// createPath returns a path ending in /, so each Export's targetPath plus pageNo yields
		// subdirectories 0/, 1/ and so on.
		path = createPath(dir, path);

		createRootFile(dir, path);

		result.setTargetPath(path);

		// The escaped dir followed by /.+ matches only paths strictly below dir, never dir itself.
		RegexpQueryBuilder qb = QueryBuilders.regexpQuery("path", IndexClientImpl.escapeRegexp(dir.endsWith("/") ? dir : dir + "/") + ".+");

		ICloudIndexClient ic = getCloudIndexClient();
		String index = getCloudIndexName();
		String docType = getCloudIndexDocType();

		long count = ic.countByQuery(index, docType, qb);
		long pageNumber = count % pageSize == 0 ? count / pageSize : (count / pageSize) + 1;

		ExecutorService pool = Executors.newFixedThreadPool(getThreadSize());

		for (int i = 0; i < pageNumber; i++) {
			// Each Export opens its page files in its constructor, so an open failure throws here
			// on the calling thread.
			pool.submit(new Export(ic, index, docType, dir, path, i, pageSize, result));
		}

		pool.shutdown();

		while (!pool.isTerminated()) {
			Thread.sleep(getSleepTime());
		}

		// With no hits no page ran, so neither export.log nor the merged export.error is written.
		if (count > 0) {
			File lf = new File(path + File.separator + EXPORT_LOG_FILE);
			collectErrorFile(path, lf);
		}
		
		result.setEnd(new Date());

		return result;
	}

	/**
	 * Exports one page of index hits into targetPath plus pageNo and owns that directory's three
	 * files, which run closes when it finishes.
	 */
	class Export implements Runnable {

		private int pageSize;

		private int pageNo;

		private String dir;

		private ICloudIndexClient indexClient;

		private String index;

		private String docType;

		private String targetPath;

		private File outputDir;

		private RandomAccessFile dataOutputStream;

		private FileOutputStream csvOutputStream;

		private FileOutputStream errorOutputStream;

		private Result result;

		public Export(ICloudIndexClient indexClient, String index, String docType, String dir, String targetPath,
				int pageNo, int pageSize, Result result) throws FileNotFoundException {
			this.docType = docType;
			this.index = index;
			this.indexClient = indexClient;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
			this.dir = dir;
			this.targetPath = targetPath;

			init();

			this.result = result;
		}

		private void init() throws FileNotFoundException {
			// Creates the page directory if needed and truncates its csv and error files. The data
			// file opened "rw" keeps any earlier bytes beyond what this run writes.
			String output = targetPath + pageNo + File.separator;
			File path = new File(output);
			if (!path.exists()) {
				path.mkdirs();
			}
			this.outputDir = path;

			dataOutputStream = new RandomAccessFile(output + EXPORT_DATA_FILE, "rw");
			csvOutputStream = new FileOutputStream(output + EXPORT_CSV_FILE);
			errorOutputStream = new FileOutputStream(output + EXPORT_ERROR_FILE);
		}

		@Override
		public void run() {

			int total = 0;
			int error = 0;

			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.regexpQuery("path", IndexClientImpl.escapeRegexp(dir.endsWith("/") ? dir : dir + "/") + ".+"));
			qb.must(QueryBuilders.termQuery("file", true));
			qb.mustNot(QueryBuilders.termQuery("delflag", true));
			FieldSortBuilder fieldSortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);

			try {
				// Sorting by path gives a stable order for the offset pageNo * pageSize; for
				// example, page 2 of 10000 starts at hit 20000.
				List<Map<String, Object>> list = indexClient.searchByQuery(index, docType, qb, pageNo * pageSize,
						pageSize, new SortBuilder[] { fieldSortBuilder });

				// total counts every returned hit, while error counts only copy or CSV failures.
				total = list.size();

				for (Map<String, Object> map : list) {
					if ((Boolean) map.get("file") && (map.get("delflag") == null || !(Boolean) map.get("delflag"))) {

						long pi = dataOutputStream.getFilePointer();
						long fileLength = 0;
						boolean flag = false;
						try {
							InputStream in = getInputStreamFromFs(map.get("tfsname").toString());
							byte[] bytes = new byte[1024];
							int n = in.read(bytes);
							while (n != -1) {
								dataOutputStream.write(bytes, 0, n);
								fileLength += n;

								n = in.read(bytes);
							}

							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}

							flag = true;
							StringBuffer errorData = new StringBuffer();
							// A success line ending in true is also written, so export.log records
							// every file, not just failures.
							errorData.append("[data]").append("\t").append(map.get("path")).append("\t")
									.append(map.get("_index_id")).append("\t").append("[page]").append("\t")
									.append(pageNo).append("\t").append("success").append("\t").append("true")
									.append("\n");
							errorOutputStream.write(errorData.toString().getBytes());
						} catch (Exception e) {
							String message = e.getMessage();
							message = message.indexOf("\n") == -1 ? message
									: message.substring(0, message.indexOf("\n"));
							StringBuffer errorData = new StringBuffer();
							errorData.append("[data]").append("\t").append(map.get("path")).append("\t")
									.append(map.get("_index_id")).append("\t").append("[page]").append("\t")
									.append(pageNo).append("\t").append(message).append("\t").append("false")
									.append("\n");
							errorOutputStream.write(errorData.toString().getBytes());

							dataOutputStream.seek(pi);
							e.printStackTrace();
						}

						if (flag) {
							try {
								writeCsv(map, pi, fileLength);
							} catch (Exception e) {
								String message = e.getMessage();
								message = message.indexOf("\n") == -1 ? message
										: message.substring(0, message.indexOf("\n"));
								String errorData = "[csv]\t" + (String) map.get("path") + "\t"
										+ map.get("_index_id") + "\t" + "[page]" + "\t" + pageNo + "\t" + message
										+ "\n";
								errorOutputStream.write(errorData.getBytes());

								// A CSV failure counts the entry as an error and rewinds the data
								// file to this entry's start.
								error++;

								dataOutputStream.seek(pi);
								e.printStackTrace();
							}
						} else {
							error++;
						}
					}
				}

				result.add(total, error);

			} catch (Exception e) {
				// A search or I/O failure abandons the page without adding to result. The [page]
				// line carries the page number in column 1 and the size in column 2, which
				// exportErrorFiles parses to rerun it. appendError uses that line to drop the
				// page's earlier lines.
				result.addErrorPage(pageNo);
				String errorData = "[page]\t" + pageNo + "\t" + pageSize + "\t" + e.getMessage() + "\n";
				try {
					errorOutputStream.write(errorData.getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {
				try {
					errorOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					csvOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void writeCsv(Map<String, Object> map, long offset, long length) throws IOException {
			String line = map.get("name") + "\t" + map.get("date") + "\t" + map.get("path") + "\t" + map.get("parent")
					+ "\t" + map.get("file") + "\t" + map.get("tfsname") + "\t" + map.get("length") + "\t"
					+ map.get("delflag") + "\t" + map.get("token") + "\t" + offset + "\t" + length + "\n";
			csvOutputStream.write(line.getBytes());
		}
	}

	/**
	 * For example, dir /a/b and dstpath /out give /out/_a_b_ followed by the current milliseconds
	 * and a slash. If that exists, it waits 10 ms and tries again with a new time.
	 */
	private String createPath(String dir, String dstpath) {
		String path = dstpath;
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		path = path + dir.replaceAll("/", "_") + "_" + System.currentTimeMillis() + "/";

		File file = new File(path);

		if (file.exists()) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
			return createPath(dir, dstpath);
		} else {
			file.mkdirs();
		}

		return path;
	}

	/**
	 * Rebuilds path/export.error from scratch and writes lf. For each subdirectory that has an
	 * export.error, appendError copies every line to lf and the selected lines to export.error,
	 * and the subdirectory's file is then deleted. On a read failure the merged file is closed and
	 * the exception rethrown.
	 */
	private void collectErrorFile(String path, File lf) throws IOException {
		File dir = new File(path);
		File[] files = dir.listFiles();

		File ef = new File(path + File.separator + EXPORT_ERROR_FILE);
		if (ef.exists()) {
			ef.delete();
		}
		RandomAccessFile fileOutputStream = new RandomAccessFile(ef, "rw");
		OutputStream outputStream = new FileOutputStream(lf);

		// 记录每次处理状态
		try {
			// listFiles is taken before export.error is recreated, and only directories are read,
			// so the new file is never read as input.
			for (File file : files) {
				if (file.isDirectory()) {
					String errorPath = file.getPath() + File.separator + EXPORT_ERROR_FILE;
					File errorFile = new File(errorPath);
					if (errorFile.exists()) {
						BufferedReader bufferedReader = null;
						try {
							InputStreamReader reader = new InputStreamReader(new FileInputStream(errorFile));
							bufferedReader = new BufferedReader(reader);

							appendError(outputStream, fileOutputStream, bufferedReader);
						} catch (IOException e) {
							fileOutputStream.close();
							if (bufferedReader != null) {
								bufferedReader.close();
							}
							throw e;
						}
						if (bufferedReader != null) {
							bufferedReader.close();
						}
						errorFile.delete();
					}
				}
			}
		} finally {
			try {
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				outputStream.close();
			} catch (Exception e) {
				outputStream.close();
			}
		}
	}

	private void appendError(OutputStream logOutputStream, RandomAccessFile fileOutputStream,
			BufferedReader bufferedReader) throws IOException {
		// fp marks where this subdirectory's lines begin in the merged file. A [page] line
		// truncates back to fp, because exportErrorFiles reruns the whole page. The [page] line
		// and any line ending in false are kept. For example, lines ending false, then true, then
		// a [page] line leave only the [page] line.
		long fp = fileOutputStream.getFilePointer();
		String line = bufferedReader.readLine();
		while (line != null) {
			logOutputStream.write((line + "\n").getBytes());
			if (line.startsWith("[page]")) {
				fileOutputStream.seek(fp);
				fileOutputStream.setLength(fp);
			}
			if (line.endsWith("false") || line.startsWith("[page]")) {
				fileOutputStream.write((line + "\n").getBytes());
			}
			line = bufferedReader.readLine();
		}
	}

	/**
	 * Writes dir as the first line of root.path, then each path from getDirs after a \r\n;
	 * getRootPath reads these back on import, where readLine accepts \r\n.
	 */
	private void createRootFile(String dir, String path) throws Exception {
		path = path.endsWith("/") ? path : path + "/";
		File file = new File(path + EXPORT_ROOT_FILE);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(dir.getBytes());
			List<CloudFile> list = getDirs(dir);
			if (list != null && list.size() > 0) {
				for (CloudFile cf : list) {
					fileOutputStream.write("\r\n".getBytes());
					fileOutputStream.write(cf.getPath().getBytes());
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public abstract ICloudIndexClient getCloudIndexClient();

	public abstract String getCloudIndexName();

	public abstract String getCloudIndexDocType();

	/**
	 * Opens the stored content named by an index entry's tfsname; export callers read the stream
	 * to its end into the data file.
	 */
	public abstract InputStream getInputStreamFromFs(String tfsName) throws Exception;

	/**
	 * Called once per imported row with the shared data file and the row's offset and length; the
	 * returned value becomes the row's status column.
	 */
	public abstract boolean write2Fs(RandomAccessFile dataFile, long offset, long length, String fileName,
			String targetPath) throws Exception;

	/**
	 * Directories below dir whose paths createRootFile lists in root.path, so that import can
	 * recreate them.
	 */
	public abstract List<CloudFile> getDirs(String dir) throws Exception;

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Affects only exports started afterwards; 0 makes exportFiles throw ArithmeticException when
	 * computing the page count.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public long getSleepTime() {
		return sleepTime;
	}

	/**
	 * Poll interval in milliseconds; 0 makes the waits loop without pausing.
	 */
	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(int threadSize) {
		this.threadSize = threadSize;
	}

	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	public int getRetry() {
		return retry;
	}

	/**
	 * A value of 0 or less makes importFiles skip importErrors entirely.
	 */
	public void setRetry(int retry) {
		this.retry = retry;
	}

}
