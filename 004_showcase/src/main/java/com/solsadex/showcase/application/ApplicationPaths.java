/*
 * Resolves and creates, once at startup, every file and directory location the application uses,
 * then hands them out through static getters. initialize validates both arguments, writes a
 * default users.json when none exists, creates the data directory, a fresh temporary tree and the
 * document-store directories, and finally computes the catalogue JSON file paths. Resource
 * directories are kept in a map keyed by resource type: some are resolved under the data
 * directory, the rest under the images directory. Every getter returns null until initialize has
 * run, so initialize must be called before any other method.
 */
package com.solsadex.showcase.application;

import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Chemins des fichiers et dossiers de l'application, initialisés par {@link #initialize initialize}.
 * La racine de la GED est passée au travers de l'argument
 * {@link ParameterEnum#FILES_DIRECTORY_PATH FILES_DIRECTORY_PATH}.
 */
public class ApplicationPaths {

    private ApplicationPaths() { }

    /*
     *   Le fichier users.json décrit les utilisateurs. Il a comme format de sauvegarde un tableau
     * contenant uniquement des JsonObjects représentant chacun un utilisateur.
     */

    private static Path usersFile;

    /**
     * Temporary folder
     */
    private static Path temporaryDirectory;
    /**
     * These three subdirectories sit inside temporaryDirectory, which is itself new on each
     * initialize call.
     */
    private static Path temporaryPalettesDirectory;
    private static Path temporaryPartsDirectory;
    private static Path temporaryPicturesDirectory;

    /*
     * GED
     */

	private static final String MODELS_FILENAME = "models.json";
	private static final String ENVIRONMENTS_FILENAME = "environments.json";
	private static final String WALLS_FILENAME = "walls.json";
	private static final String OPTIONS_FILENAME = "options.json";
	private static final String FLOORS_FILENAME = "floors.json";
	private static final String BACKGROUNDS_FILENAME = "backgrounds.json";
	private static final String PALETTE_FILENAME = "palette.json";

    /**
     * Root of the document store, taken as given from dataDirectoryURI; every registered directory
     * and catalogue file is resolved from it.
     */
    private static Path dataDirectory;

    private static Path modelsFile;

    private static Path environmentsFile;

    private static Path wallsFile;

    private static Path optionsFile;

    private static Path floorsFile;
    
    private static Path backgroundsFile;
    
    private static Path paletteFile;
    
    /**
     * Folder names come from the enum itself, so renaming a folder means changing the enum
     * constant, not this class.
     */
    private static String getDirectoryName(ShowcaseResourceTypeEnum showcaseResourceTypeEnum) {
    	return showcaseResourceTypeEnum.getDirectoryName();
    }

	/**
	 * Filled only by initialize; a repeated initialize registers the same keys again, so earlier
	 * entries are replaced, never duplicated.
	 */
	private static final Map<ShowcaseResourceTypeEnum, Path> directoryMap = new HashMap<>();

	private static void registerDirectory(Path baseDir, ShowcaseResourceTypeEnum showcaseResourceTypeEnum) {
		// The path is only resolved here; creation happens later in initialize. For example, the
		// data directory plus the IMAGES name gives the images folder, which then serves as base
		// for thumbnails and the other image types.
		directoryMap.put(showcaseResourceTypeEnum, baseDir.resolve(getDirectoryName(showcaseResourceTypeEnum)));
	}

	/**
	 * Returns null for a type that has not been registered, including every type before initialize
	 * runs.
	 */
	private static Path getDirectory(ShowcaseResourceTypeEnum showcaseResourceTypeEnum) {
		return directoryMap.get(showcaseResourceTypeEnum);
	}

    private static void createDirectoryIfNotExists(Path directory) throws IOException {
        // Files.notExists returns false when existence cannot be determined, so creation is
        // skipped in that case; createDirectories also builds any missing parent folders.
        if (Files.notExists(directory)) {
            Files.createDirectories(directory);
        }
    }

    /**
     * Initializes the file and directory paths of the application
     * 
     * @param usersFileURI     Defined URI of folder containing JSON users file Path
     * @param dataDirectoryURI Defined URI of folder containing JSON models (parts,
     *                         floors, ..) Path
     * @throws IOException Raised if JSON users file or directories creation fails.
     */
    public static void initialize(String usersFileURI, String dataDirectoryURI) throws IOException {
		// Null and empty values are rejected with an AssertionError carrying the text returned for
		// the matching parameter, before any file is touched.
		if (Objects.isNull(usersFileURI) || usersFileURI.isEmpty()) {
			throw new AssertionError(ParametersUtil.logMissingParamError(ParameterEnum.USERS_DIRECTORY_PATH));
		}

		if (Objects.isNull(dataDirectoryURI) || dataDirectoryURI.isEmpty()) {
			throw new AssertionError(ParametersUtil.logMissingParamError(ParameterEnum.FILES_DIRECTORY_PATH));
		}

		// Initialisation du fichier des users
		usersFile = Paths.get(usersFileURI).resolve("users.json");
        // The argument names the folder holding users.json, not the file itself. A default
        // single-entry array is written only when the file is absent; an existing file is never
        // overwritten or merged.
        if (Files.notExists(usersFile)) {
    		JsonObjectBuilder job = Json.createObjectBuilder();
    		job.add("username", "demo");
    		job.add("password", "");
    		job.add("name", "demo");
    		job.add("company", "Exemple");
    		job.add("superuser", true);
        	JsonArrayBuilder jab = Json.createArrayBuilder();
        	jab.add(job);
        	Util.writeJsonArray(usersFile, jab.build());
        }

        // Initialisation du dossier de données
        dataDirectory = Paths.get(dataDirectoryURI);
        createDirectoryIfNotExists(dataDirectory);

        // Files.createTempDirectory makes a new, uniquely named directory in the system temp
        // location on every call, so each initialize gets an empty temporary tree and the three
        // checks below always create.
        temporaryDirectory = Files.createTempDirectory("showcase_");
        temporaryPalettesDirectory = temporaryDirectory.resolve("palettes");
        createDirectoryIfNotExists(temporaryPalettesDirectory);
        temporaryPartsDirectory = temporaryDirectory.resolve("parts");
        createDirectoryIfNotExists(temporaryPartsDirectory);
        temporaryPicturesDirectory = temporaryDirectory.resolve("pictures");
        createDirectoryIfNotExists(temporaryPicturesDirectory);
        
        // Enregistre les dossiers de la GED
		registerDirectory(dataDirectory, ShowcaseResourceTypeEnum.MODELS);
		registerDirectory(dataDirectory, ShowcaseResourceTypeEnum.ORIGINALS);
		registerDirectory(dataDirectory, ShowcaseResourceTypeEnum.DOCUMENTS);
		registerDirectory(dataDirectory, ShowcaseResourceTypeEnum.IMAGES);
		registerDirectory(dataDirectory, ShowcaseResourceTypeEnum.VARIANTS);
		registerDirectory(dataDirectory, ShowcaseResourceTypeEnum.USERS);
		// IMAGES must be registered before this lookup; otherwise getDirectory returns null and
		// the resolve inside registerDirectory throws NullPointerException.
		Path imagesDirectory = getDirectory(ShowcaseResourceTypeEnum.IMAGES);
		registerDirectory(imagesDirectory, ShowcaseResourceTypeEnum.THUMBNAILS);
		registerDirectory(imagesDirectory, ShowcaseResourceTypeEnum.PARTS);
		registerDirectory(imagesDirectory, ShowcaseResourceTypeEnum.FLOORS);
		registerDirectory(imagesDirectory, ShowcaseResourceTypeEnum.BACKGROUNDS);
		registerDirectory(imagesDirectory, ShowcaseResourceTypeEnum.PALETTES);
		registerDirectory(imagesDirectory, ShowcaseResourceTypeEnum.VARIANT_IMAGES);

		// HashMap iteration order is unspecified, but nested folders such as thumbnails under
		// images still work because createDirectories also creates missing parents.
		for (ShowcaseResourceTypeEnum showcaseResourceTypeEnum : directoryMap.keySet()) {
			createDirectoryIfNotExists(getDirectory(showcaseResourceTypeEnum));
		}
		// Sous dossiers
		for (int i = 1; i < 5; i++) {
			// Creates subfolders named 1, 2, 3 and 4 under the images directory; the loop bound 5
			// is exclusive.
			Path sizedDirectory = getDirectory(ShowcaseResourceTypeEnum.IMAGES).resolve(String.valueOf(i));
			createDirectoryIfNotExists(sizedDirectory);			
		}

        // Only paths are computed here; the catalogue JSON files themselves are neither created
        // nor checked.
        modelsFile = dataDirectory.resolve(MODELS_FILENAME);
        environmentsFile = dataDirectory.resolve(ENVIRONMENTS_FILENAME);
        wallsFile = dataDirectory.resolve(WALLS_FILENAME);
        optionsFile = dataDirectory.resolve(OPTIONS_FILENAME);
        floorsFile = dataDirectory.resolve(FLOORS_FILENAME);
        backgroundsFile = dataDirectory.resolve(BACKGROUNDS_FILENAME);
        paletteFile = dataDirectory.resolve(PALETTE_FILENAME);
        
    }

    public static Path getUsersFile() {
        return usersFile;
    }

    /*
     * GED & CATALOGUES
     */
	
	public static Path getDataDirectory() {
		return dataDirectory;
	}

	public static Path getTemporaryDirectory() {
        return temporaryDirectory;
    }

    public static Path getTemporaryPalettesDirectory() {
        return temporaryPalettesDirectory;
    }
    
    public static Path getTemporaryPartsDirectory() {
        return temporaryPartsDirectory;
    }

    public static Path getTemporaryPicturesDirectory() {
        return temporaryPicturesDirectory;
    }

    public static Path getModelsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.MODELS);
    }

    public static Path getOriginalsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.ORIGINALS);
    }

    public static Path getDocumentsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.DOCUMENTS);
    }

    public static Path getImagesDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.IMAGES);
    }

    public static Path getThumbnailsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.THUMBNAILS);
    }

    public static Path getPartsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.PARTS);
    }

    public static Path getFloorsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.FLOORS);
    }
    
    public static Path getBackgroundsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.BACKGROUNDS);
    }
    
    public static Path getPalettesDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.PALETTES);
    }

    public static Path getVariantsDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.VARIANTS);
    }

    public static Path getVariantsImagesDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.VARIANT_IMAGES);
    }

    public static Path getUsersDirectory() {
    	return getDirectory(ShowcaseResourceTypeEnum.USERS);
    }
	
	public static Path getModelsFile() {
		return modelsFile;
	}

	public static Path getEnvironmentsFile() {
		return environmentsFile;
	}

	public static Path getWallsFile() {
		return wallsFile;
	}

	public static Path getOptionsFile() {
		return optionsFile;
	}

	public static Path getFloorsFile() {
		return floorsFile;
	}
	
	public static Path getBackgroundsFile() {
		return backgroundsFile;
	}
	
	public static Path getPaletteFile() {
		return paletteFile;
	}
	
}
