import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.bind.DatatypeConverter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

public class Obscure extends PApplet {

	private SDrop dropHandler;
	private String instructionsText, resetHint;
	private String statusText;
	
	private int state;
	private static final int STATE_IDLE = 0, STATE_DONE = 2, STATE_ERROR = 666;
	
	private ArrayList obscuredNames, unobscuredNames;
	private static final int OUTPUT_OBSCURED = 0, OUTPUT_REVEALED = 1;
	private int lastResetMillis, resetIntervalMillis;
	
	private int payloadKind;
	private PImage carrierImage;
	private StegHeader header;
	private CryptoUtil fileInfo;
	
	private PImage displayImage;
	private String displayText = "";
	
	private byte[] payloadBytes;
	private CryptoUtil payloadFileInfo;
	private byte[] saltBytes;
	private byte[] keyBytes;
	private boolean keyGenerated;
	
	private int bitsPerChannel;

	private PVector carrierPos, displayPos, textPos;
	private int carrierWidth, carrierHeight, displayWidth, displayHeight, textWidth, textHeight, margin;
	private float cornerRadius;

	private PFont titleFont, bodyFont, labelFont;
	
	private int capacity;
	private int maxPixels;
	
	private Object generatorInstance;
	private Method generatorMethod;
	private static final int[] sizes = new int[]{ 75, 100, 120, 144, 150, 180, 240,
			320, 480, 500, 640, 720, 800, 1024, 1600, 2048 };

	private static final float[] aspectRatios = new float[] { 16f / 9, 3f / 2,
			4f / 3, 1 };

	private static int[][] sizeTable;
	
	private PImage fileIcon;

	public void setup() {
		
		size(970, 600);
		frame.setResizable(true);
		frame.setTitle("Obscure");
		frame.setMinimumSize(new Dimension(970, 600));
		dropHandler = new SDrop(this);
		
		state = STATE_IDLE;
		bitsPerChannel = 2;
		generatorInstance = null;
		generatorMethod = null;
		keyBytes = null;
		keyGenerated = false;
		maxPixels = 4194304;
		
		lastResetMillis = 0;
		resetIntervalMillis = 2000;
		
		bodyFont = createFont("LiberationSans-Regular.ttf", 15, true);
		textFont(bodyFont);
		textSize(15);
		layoutCanvas();
		
		capacity = SteganoUtil.payloadCapacityFor(maxPixels << 2, bitsPerChannel);
		
		fileIcon = loadImage("file-icon.png");
		resetHint = "\n\n[Press the 'space' key to reset the window.]";
		
		sizeTable = new int[sizes.length * aspectRatios.length][3];
		
		int x = 0;
		
		for( int s: sizes )
			for( float r: aspectRatios ) {
				sizeTable[x][0] = round((s * s)/r);
				sizeTable[x][1] = s;
				sizeTable[x++][2] = round(s/r);
			}
		
		Arrays.sort(sizeTable, new IntArrayComparator(this));
		
		obscuredNames = new ArrayList();
		unobscuredNames = new ArrayList();
		instructionsText = join(loadStrings("instructions.txt"), "\n");
		statusText = instructionsText;
		
		
	}

	public void draw() {
		layoutCanvas();
		
		background(20);
		fill(255);
		noStroke();
		rect(textPos.x, textPos.y, textWidth, textHeight, cornerRadius);
		fill(235);
		rect(carrierPos.x, carrierPos.y, carrierWidth, carrierHeight, cornerRadius);
		
		if( carrierImage != null ) SteganoUtil.drawFittedInset(this, carrierImage, carrierPos, carrierWidth, carrierHeight, margin);
		if( displayImage != null ) {
			tint(255, 128);
			SteganoUtil.drawFittedInset(this, displayImage, displayPos, displayWidth, displayHeight, margin);
			noTint();
		}
		if( !displayText.equals("") ) {
			fill(0);
			text(displayText, displayPos.x, displayPos.y, carrierWidth, carrierHeight);
		}

		fill(0);
		if( !statusText.equals("") ) text(statusText, textPos.x + margin, textPos.y + margin, textWidth - (margin<<1), textHeight - (margin<<1));
		
	}
	
	public void dropEvent(DropEvent event) {
		if( event.isFile() ) {
			resetState();
			
			String filePath = event.filePath();
			fileInfo = new CryptoUtil(filePath);
			
			if( event.isImage() ) {
				carrierImage = loadImage(filePath);
				byte[] carrierBytes = SteganoUtil.imageToBytes(carrierImage);
				
				byte[][] keyPair = StegHeader.splitKeyPair(carrierBytes);
				header = new StegHeader(keyPair[0], keyPair[1]);
				if( header.getType() > 0 ) {
					recordOutput(OUTPUT_REVEALED);
					
					payloadBytes = SteganoUtil.extractPayloadBytes(carrierBytes, 384, header.payloadLength);
					
					if( header.getType() == 2 ) {
						payloadBytes = SteganoUtil.decompress(payloadBytes);
					} else if( header.getType() == 3 ) {
						File keyFile = new File(fileInfo.directory + File.separator +
								fileInfo.baseName + ".key");
						
						if( keyFile.exists() ) {
							keyBytes = CryptoUtil.decodeBase64(loadStrings(fileInfo.directory + File.separator +
								fileInfo.baseName + ".key")[0]);
						} else {
							loadKey();
						}
						
						if( keyBytes != null ) {	
							try {
								payloadBytes = CryptoUtil.decryptWithIv(payloadBytes, keyBytes, StegHeader.firstBlock(header.key, 16));
								payloadBytes = SteganoUtil.decompress(payloadBytes);
							} catch( CryptoException error ) {
								payloadBytes = null;
								state = STATE_ERROR;
								statusText = "The file " + new File(event.filePath()).getName() +
									" has an encrypted payload but there was a problem with decryption" + resetHint;
							}
						} else {
							statusText = "The file " + new File(event.filePath()).getName() +
									" has an encrypted payload but it cannot be decrypted because no key was found." +
									resetHint;
							state = STATE_ERROR;
						}
					}

					if( state != STATE_ERROR ) {
						
						if( header.kind == 1 ) {
							displayImage = SteganoUtil.bytesToImage(payloadBytes, header.width, header.height);
						} else if (header.kind == 0 ) {
								displayText = new String(payloadBytes);
								displayImage = fileIcon;
						} else if( header.kind == 2 ) {
							displayImage = fileIcon;
						}
						
						String message = "The file " + fileInfo.baseName + fileInfo.extension + " contained a hidden";
						if( header.getType() == 3 ) message += " ENCRYPTED ";
						message += " payload.\n";
						String outputPath = fileInfo.directory + File.separator + "unobscured" + File.separator;
						String payloadName = outputName(header.name);
						
						if( header.kind == 1 ) {
							displayImage.save(outputPath + payloadName + ".png");
							statusText = message + "The file was saved to: 'unobscured/" + outputPath + payloadName + ".png'." + resetHint;
						} else if( header.kind == 0 ) {
							saveStrings(outputPath + payloadName + ".txt", split(displayText, "\n"));
							statusText = message + "The file was saved to: 'unobscured/" + outputPath + payloadName + ".txt'." + resetHint;
						} else if( header.kind == 2 ) {
							saveBytes(outputPath + payloadName, payloadBytes);
							if( hasExtension(payloadName, SteganoUtil.imageExtensions) ) {
								displayImage = loadImage(outputPath + payloadName);
							}
						}
						
						if( (unobscuredNames.size() > 1) || (obscuredNames.size() > 0) ) {
							showSummary();
						} else {
							statusText = message + "The file was saved to: 'unobscured/"+ payloadName + "'." + resetHint;
						}
						state = STATE_DONE;
					}
		
				}
			
			}
		
			if( (state != STATE_DONE) && (state != STATE_ERROR) ) {
				if( event.isImage() ) {
					displayImage = carrierImage;
				} else {
					displayImage = fileIcon;
				}
				carrierImage = null;
				
				File file = new File(filePath);
				if( file.length() < capacity * 1.25f ) {
					
					loadGenerator();
					
					boolean encrypt = loadKey();
					payloadBytes = SteganoUtil.compress(loadBytes(filePath));
					try {
						saltBytes = CryptoUtil.randomBytes(48);
					} catch( CryptoException error ) { error.printStackTrace(); }
										
					if( encrypt ) {
						try {
							if( keyBytes == null ) {
								keyBytes = CryptoUtil.generateKey();
								keyGenerated = true;
							}
							payloadBytes = CryptoUtil.encryptWithIv(payloadBytes, keyBytes, StegHeader.firstBlock(saltBytes, 16));
						} catch( CryptoException error ) {
							statusText = "Sorry, there was a problem encrypting this file." + resetHint;
							return;
						}
					}
					
					int payloadSize = (int)(1.02f * SteganoUtil.requiredSize(payloadBytes.length, bitsPerChannel));
					
					if( payloadSize < maxPixels ) {
						recordOutput(OUTPUT_OBSCURED);
						
						ArrayList candidates = listCandidates(fileInfo.directory + File.separator + "carriers", SteganoUtil.imageExtensions);
						if( (candidates != null) && !candidates.isEmpty() ) {
							int choice = (int)(random(candidates.size()));
							carrierImage = loadImage(((File)(candidates.get(choice))).getAbsolutePath());
							String usedPath = ((File)(candidates.get(choice))).getParentFile().getAbsolutePath() + File.separator + "used";
							if( !(new File(usedPath).exists()) ) {
								new File(usedPath).mkdir();
							}
							new File(((File)(candidates.get(choice))).getAbsolutePath()).renameTo( new File(usedPath + File.separator + ((File)(candidates.get(choice))).getName() ) );
						}
						
						if( carrierImage != null ) {
							carrierImage = resizeCarrier(carrierImage, max(payloadSize, 256)); 
						} else {
							int[] size = pickDimensions(payloadSize);
							
							if( generatorMethod == null ) {
								carrierImage = createNoiseImage(size[0], size[1]);
								PImage sineImage = createSineImage(size[0], size[1]);
								
								if( random(1) > 0.5f ) carrierImage.blend(sineImage, 0, 0, size[0], size[1], 0, 0, size[0], size[1], LIGHTEST);
								else carrierImage.blend(sineImage, 0, 0, size[0], size[1], 0, 0, size[0], size[1], DODGE);
								
								carrierImage.filter(BLUR, 4);
								if( random(1) > 0.5f ) carrierImage.filter(INVERT);
								
							} else {
								carrierImage = ImageReflector.invokeImage(generatorInstance, generatorMethod, size);
							}
						}

						payloadFileInfo = new CryptoUtil(filePath);
						payloadKind = 2;
						
						int type = 2;
						if( keyBytes != null ) type = 3;
						
						StegHeader embeddedHeader = new StegHeader(
								type,
								payloadKind,
								0,
								0,
								payloadFileInfo.baseName + payloadFileInfo.extension,
								payloadBytes.length);
						
						byte[] hdrBytes = StegHeader.xorBytes(embeddedHeader.toBytes(), saltBytes);
						PImage saveImage = SteganoUtil.embedData(carrierImage, hdrBytes, payloadBytes, saltBytes);
						String saveName = SteganoUtil.randomString(24);
						String savePath = fileInfo.directory + File.separator + "obscured" + File.separator + saveName;
						saveImage.save(savePath + ".png");		
						
						if( (keyBytes != null) && keyGenerated ) {
							
							String[] lines = new String[1];
							lines[0] = DatatypeConverter.printBase64Binary(keyBytes);
							saveStrings(savePath + ".key", lines);
						}
						
						if( (obscuredNames.size() > 1) || (unobscuredNames.size() != 0) ) {
							showSummary();
						} else {
							statusText = "The file " + payloadFileInfo.baseName + payloadFileInfo.extension +
								" was " + ((keyBytes!=null)? "ENCRYPTED and ": "") + "saved as a payload hidden in the carrier image: " +
								"'obscured/" + saveName +".png'. " +
								( keyGenerated ? "\n\nThe key was saved in 'obscured/" + saveName + ".key'." : "") + resetHint;
						}
					} else { // File too big.
						statusText =  "Sorry, that file is too big for Obscure to hide in a reasonably sized image." + resetHint;
					}
				} else { // File larger than the carrier capacity allows.
					statusText =  "Sorry, that file is too big for Obscure to hide in a reasonably sized image." + resetHint;
				}
				
			}
		}
	}

	public void keyPressed() {
		if( key == ' ' ) resetState();
	}

	private static String joinLines(ArrayList list) {
		String result = "";
		String s;
		for( Iterator i = list.iterator(); i.hasNext(); ) {
			s = (String) i.next();
			result += s + "\n";
		}
		
		return result;
	}

	private void makeCarrier(float pixels) {
		int[] dim = new int[2];
		int i = 0;
		
		if( pixels < 256 ) dim[1] = dim[0] = 16;
		else {
			for( int[] s: sizeTable ) {
				if( pixels <= s[0] ) break;
				i += 1;
			}
			if( sizeTable[i][0] < pixels * 1.2f ) {
				dim[0] = sizeTable[i][1];
				dim[1] = sizeTable[i][2];
			} else {
				float root = sqrt(pixels);
				
				switch( (int)random(4) ) {
					case 1:
						dim[0] = ceil(4 * root / sqrt(12f));
						dim[1] = ceil(3 * root / sqrt(12f));
						break;
					case 2:
						dim[0] = ceil(3 * root / sqrt(6f));
						dim[1] = ceil(root * 2 / sqrt(6f));
						break;
					case 3:
						dim[0] = ceil(16 * root / sqrt(144f));
						dim[1] = ceil(9 * root / sqrt(144f));
						break;
					default:
						dim[0] = ceil(root);
						dim[1] = ceil(root);
				}
					
			}
			
			if( random(1) < 0.125f ) {
				int t = dim[0];
				dim[0] = dim[1];
				dim[1] = t;
			}
			
		}
		
		if( generatorMethod == null ) {
			carrierImage = createImage(dim[0], dim[1], RGB);
			float s1 = random(50);
			float v1 = random(50);
			float s2 = random(50);
			float v2 = random(50);
			float s3 = random(50);
			float v3 = random(50);
			for( int x=0; x < dim[0]; ++x ) {
				for( int y=0; y < dim[1]; ++y ) {
					float xval = (float) x / dim[0];
					float yval = (float) y / dim[1];
					carrierImage.set(x, y, color( 255*noise(v1+s1*xval, v1+s1*yval),
												  255*noise(v2+s2*xval, v2+s2*yval),
												  255*noise(v3+s3*xval, v3+s3*yval) ));
	  				  					  
				}
			}
			
			PImage sineImage = createSineImage(dim[0], dim[1]);
			
			if( random(1) > 0.5f ) carrierImage.blend(sineImage, 0, 0, dim[0], dim[1], 0, 0, dim[0], dim[1], LIGHTEST);
			else carrierImage.blend(sineImage, 0, 0, dim[0], dim[1], 0, 0, dim[0], dim[1], DODGE);

			carrierImage.filter(BLUR, 4);
			if( random(1) > 0.5f ) carrierImage.filter(INVERT);
			
		} else {
			carrierImage = ImageReflector.invokeImage(generatorInstance, generatorMethod, dim);
		}
		
		
	}
	
	private PImage createBlendedNoise(int width, int height) {
		PImage image = createImage(width, height, RGB);
		float s1 = random(50);
		float v1 = random(50);
		float s2 = random(50);
		float v2 = random(50);
		float s3 = random(50);
		float v3 = random(50);
		for( int x=0; x < width; ++x ) {
			for( int y=0; y < height; ++y ) {
				float xval = (float) x / width;
				float yval = (float) y / height;
				image.set(x, y, color( 255*noise(v1+s1*xval, v1+s1*yval),
											  255*noise(v2+s2*xval, v2+s2*yval),
											  255*noise(v3+s3*xval, v3+s3*yval) ));
  				  					  
			}
		}
		
		PImage sineImage = createSineImage(width, height);
		
		if( random(1) > 0.5f ) image.blend(sineImage, 0, 0, width, height, 0, 0, width, height, LIGHTEST);
		else image.blend(sineImage, 0, 0, width, height, 0, 0, width, height, DODGE);

		image.filter(BLUR, 4);
		if( random(1) > 0.5f ) image.filter(INVERT);
		
		return image;
		
	}
	
	private PImage createNoiseImage(int width, int height) {
		PImage image = createImage(width, height, RGB);
		float s1 = random(50);
		float v1 = random(50);
		float s2 = random(50);
		float v2 = random(50);
		float s3 = random(50);
		float v3 = random(50);
		for( int x=0; x < width; ++x ) {
			for( int y=0; y < height; ++y ) {
				float xval = (float) x / width;
				float yval = (float) y / height;
				image.set(x, y, color( 255*noise(v1+s1*xval, v1+s1*yval),
									   255*noise(v2+s2*xval, v2+s2*yval),
									   255*noise(v3+s3*xval, v3+s3*yval) ));
			}
		}
		
		return image;
		
	}
	
	private PImage createSineImage(int width, int height) {
		
		PImage image = createImage(width, height, RGB);

		float s1 = random(54);
		float v1 = random(TWO_PI);
	
		float s2 = random(54);
		float v2 = random(TWO_PI);
	
		float s3 = random(54);
		float v3 = random(TWO_PI);
	
		for( int x=0; x < width; ++x ) {
			for( int y=0; y < height; ++y ) {
				float xval = (float) x / width;
				float yval = (float) y / height;
				image.set(x, y, color(255*sin(v1 + s1*xval)*cos(v1 + s1*yval),
									  255*sin(v2 + s2*xval)*cos(v2 + s2*yval),
					  				  255*sin(v3 + s3*xval)*cos(v3 + s3*yval) ));
	  				  					  
			}
		}
		
		return image;
		
	}
	
	private int[] pickDimensions(float pixels) {
		int[] dim = new int[2];
		int i = 0;
		
		if( pixels < 256 ) {
			dim[1] = dim[0] = 16;
			return dim;
		}
		
		for( int[] s: sizeTable ) {
			if( pixels <= s[0] ) break;
			i += 1;
		}
		if( sizeTable[i][0] < pixels * 1.2f ) {
			dim[0] = sizeTable[i][1];
			dim[1] = sizeTable[i][2];
		} else {
			float root = sqrt(pixels);
			
			switch( (int)random(4) ) {
				case 1:
					dim[0] = ceil(4 * root / sqrt(12f));
					dim[1] = ceil(3 * root / sqrt(12f));
					break;
				case 2:
					dim[0] = ceil(3 * root / sqrt(6f));
					dim[1] = ceil(root * 2 / sqrt(6f));
					break;
				case 3:
					dim[0] = ceil(16 * root / sqrt(144f));
					dim[1] = ceil(9 * root / sqrt(144f));
					break;
				default:
					dim[0] = ceil(root);
					dim[1] = ceil(root);
			}
				
		}
		
		if( random(1) < 0.125f ) {
			int t = dim[0];
			dim[0] = dim[1];
			dim[1] = t;
		}
		
		return dim;
	}
	
	private ArrayList listCandidates(String dirName, String[] extensions) {
		File folder = new File(dirName);
		ArrayList candidates = new ArrayList();
		if( folder.isDirectory() ) {
			Collections.addAll(candidates, folder.listFiles());
			ArrayList toss = new ArrayList();
			
			for( File f: (ArrayList<File>)candidates ) {
				if( !f.isFile() || !hasExtension(f.getName(), extensions) ) {
					toss.add(f);
				}
			}
			
			candidates.removeAll(toss);
			
		} else return null;
		return candidates;
	}

	private void loadGenerator() {

		ArrayList generatorCandidates = listCandidates(fileInfo.directory + File.separator + "generators", new String[]{".jar"});
		if( (generatorCandidates != null) && !generatorCandidates.isEmpty() ) {
			JarFile jarFile;
			try {
				int choice = (int)random(generatorCandidates.size());
				jarFile = new JarFile(((File)(generatorCandidates.get(choice))).getAbsolutePath());
				Enumeration enumeration = jarFile.entries();
				ClassLoader loader = URLClassLoader.newInstance(new URL[]{
						((File)(generatorCandidates.get(choice))).toURI().toURL()
				});
				while( enumeration.hasMoreElements() ) {
					JarEntry entry = (JarEntry) enumeration.nextElement();
	 
					if( entry.isDirectory() || !entry.getName().endsWith(".class"))
						continue;
					
	                // -6 because of .class
	                String className = entry.getName().substring(0, entry.getName().length() - 6);
	                className = className.replace('/', '.');
	                Class generatorClass = loader.loadClass(className);
	                Method method;
	                try {
	                    method = generatorClass.getMethod("generateImage", int.class, int.class);
	                } catch( NoSuchMethodException e ) { continue; }
	                generatorInstance = generatorClass.newInstance();
	                
	                generatorMethod = method;
	                
				}
				jarFile.close();
			} catch( Exception e ) {
				System.err.println(Arrays.toString(e.getStackTrace()) + "\n" + e.getCause());
			}
		}
		
	}
	
	private void pickCarrier() {
		ArrayList carriers = listCandidates(fileInfo.directory + File.separator + "carriers", SteganoUtil.imageExtensions);
		if( (carriers != null) && !carriers.isEmpty() ) {
			int choice = (int)random(carriers.size());
			carrierImage = loadImage(((File)(carriers.get(choice))).getAbsolutePath());
			String usedPath = ((File)(carriers.get(choice))).getParentFile().getAbsolutePath() + File.separator + "used";
			if( !(new File(usedPath).exists()) ) {
				new File(usedPath).mkdir();
			}
			new File(((File)(carriers.get(choice))).getAbsolutePath()).renameTo( new File(usedPath + File.separator + ((File)(carriers.get(choice))).getName() ) );
		}
	}
	
	private static PImage resizeCarrier(PImage image, float pixels) {
		float change = sqrt(pixels/image.pixels.length);
		image.resize( ceil(change * image.width), 0);
		image = SteganoUtil.makeOpaque(image, 255);
		return image;
	}

	private boolean loadKey() {

		ArrayList keyCandidates = listCandidates(fileInfo.directory + File.separator + "key", new String[]{".key"});
		if( keyCandidates == null ) return false;
		
		if( !keyCandidates.isEmpty() && (keyCandidates.size() == 1) ) {
			keyBytes = CryptoUtil.decodeBase64(loadStrings(((File)(keyCandidates.get(0))))[0]);
			return true;
		} else if( keyCandidates.size() > 1 ) {
			statusText = "There are too many keys in the key folder.";
			return true;
		}

		return true;
	}
	
	private static boolean hasExtension(String fileName, String[] extensions) {
		CryptoUtil fileInfo = new CryptoUtil(fileName);
		return Arrays.asList(extensions).contains(fileInfo.extension);
	}
	
	private static String outputName(String name) {
		return new File(name).getName();
	}
	
	private void layoutCanvas() {
		int leftSide = (int)(width * 0.3814432f);
		int rightSide = (int)(width * 0.6185567f);
		margin = 20;
		
		textWidth = leftSide - margin;
		textHeight = height - (margin << 1);
		textPos = new PVector(margin, margin);
		
		carrierWidth = rightSide - (margin << 1);
		carrierHeight = height - (margin << 1);
		carrierPos = new PVector(leftSide + margin, margin);
		
		displayWidth = rightSide / 2;
		displayHeight = height / 2;
		displayPos = new PVector(leftSide + displayWidth / 2, displayHeight / 2);
		
		cornerRadius = leftSide / 30;
		
	}

	private void recordOutput(int type) {
		// Clear the obscured and revealed name lists if more than
		// resetIntervalMillis have passed since they were last cleared.
		if( (millis() - lastResetMillis) > resetIntervalMillis ) {
			lastResetMillis = millis();
			obscuredNames.clear();
			unobscuredNames.clear();
		}
		
		switch( type ) {
			case OUTPUT_OBSCURED:
				obscuredNames.add(fileInfo.baseName + fileInfo.extension);
				break;
			case OUTPUT_REVEALED:
				unobscuredNames.add(fileInfo.baseName + fileInfo.extension);
				break;
		}
	}
	
	private void showSummary() {
		
		statusText = "Multiple files processed:";
		
		if( obscuredNames.size() > 0 ) {
			statusText += "\n\n" + joinLines(obscuredNames) + "... saved to carrier images in the folder 'obscured'.";
		}
		if( unobscuredNames.size() > 0) {
			statusText += "\n\n" + joinLines(unobscuredNames) + "... payloads saved in the folder 'unobscured'.";
		}
		
		statusText += resetHint;
	}
	
	private void savePayload() {
		String message = "The file " + fileInfo.baseName + fileInfo.extension + " contained a hidden" +
				(header.getType() == 3 ? " ENCRYPTED " : "") + " payload.\n";
		String outputPath = fileInfo.directory + File.separator + "unobscured" + File.separator;
		String payloadName = outputName(header.name);
		
		if( header.kind == 1 ) {
			displayImage.save(outputPath + payloadName + ".png");
			statusText = message + "The file was saved to: 'unobscured/" + outputPath + payloadName + ".png'." + resetHint;
		} else if( header.kind == 0 ) {
			saveStrings(outputPath + payloadName + ".txt", split(displayText, "\n"));
			statusText = message + "The file was saved to: 'unobscured/" + outputPath + payloadName + ".txt'." + resetHint;
		} else if( header.kind == 2 ) {
			saveBytes(outputPath + payloadName, payloadBytes);
			if( hasExtension(payloadName, SteganoUtil.imageExtensions) ) {
				displayImage = loadImage(outputPath + payloadName);
			}
		}
		
		if( (unobscuredNames.size() <= 1) && (obscuredNames.size() == 0) ) {
			statusText = message + "The file was saved to: 'unobscured/" + payloadName + "'." + resetHint;
			return;
		}
		showSummary();
	}
	
	private void saveCarrier() {
		payloadKind = 2;
		byte[] hdrBytes = StegHeader.xorBytes(new StegHeader(
				(keyBytes != null) ? 3 : 2,
				payloadKind,
				0,
				0,
				payloadFileInfo.baseName + payloadFileInfo.extension,
				payloadBytes.length).toBytes(), saltBytes);
		PImage saveImage = SteganoUtil.embedData(carrierImage, hdrBytes, payloadBytes, saltBytes);
		String saveName = SteganoUtil.randomString(24);
		String savePath = fileInfo.directory + File.separator + "obscured" + File.separator + saveName;
		saveImage.save(savePath + ".png");
		
		if( (keyBytes != null) && keyGenerated ) {
			String[] lines = new String[1];
			lines[0] = DatatypeConverter.printBase64Binary(keyBytes);
			saveStrings(savePath + ".key", lines);
		}
		
		if( (obscuredNames.size() <= 1) && (unobscuredNames.size() == 0) ) {
			statusText = "The file " + payloadFileInfo.baseName + payloadFileInfo.extension +
				" was " + ((keyBytes!=null)? "ENCRYPTED and ": "") + "saved as a payload hidden in the carrier image: " +
				"'obscured/" + saveName +".png'. " +
				( keyGenerated ? "\n\nThe key was saved in 'obscured/" + saveName + ".key'." : "") + resetHint;
			return;
		}
		showSummary();
	}
	
	private void resetState() {
		carrierImage = null;
		header = null;
		displayImage = null;
		payloadBytes = null;
		displayText = "";
		fileInfo = null;
		payloadFileInfo = null;
		state = STATE_IDLE;
		generatorInstance = null;
		generatorMethod = null;
		keyBytes = null;
		keyGenerated = false;
		statusText = instructionsText;
	}
	
	  public static void main(String[] args) {
		   String[] processingArgs = { "Obscure" };
		   if (args != null) {
		       PApplet.main(concat(processingArgs, args));
		   }
		   else {
		       PApplet.main(processingArgs);
		   }
	 }
}
