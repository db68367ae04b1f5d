/*
 * Keeps per-device usage state in an app-private file under a version number: the last day a
 * resolution was recorded, a count of active days and a rated flag. The constructor loads the file
 * and runs a one-time move of old favorites when it finds version 1; it then derives today's
 * values. save() writes everything back as version 2. Getters, setters and save all lock on the
 * instance, so save never writes a half-updated state.
 */
package telrano.viavienna.data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telrano.viavienna.ViaViennaApplication;

public class Globals {

	/**
	 * Written first by save. The constructor reads fields only for version 2; version 1 triggers
	 * migration, and any other value leaves the defaults.
	 */
	private static final int    VERSION = 2;

	private final Context ctx;

	/**
	 * Whole days since the Unix epoch in UTC (milliseconds divided by 86400000), fixed for the
	 * life of this object.
	 */
	private final int currentDay;

	private int     lastResolutionDay;
	private boolean resolved;

	private int lastActiveDay;
	private int activeDays;
	private boolean rated;

	/**
	 * A missing or unreadable file leaves every field at its default, so the stored last active
	 * day is taken as 0.
	 */
	public Globals(final Context ctx) {
		this.ctx = ctx;
		this.currentDay = (int)(System.currentTimeMillis() / 86400000L);
		int lastResolutionDay = 0;
		int lastActiveDay     = 0;
		int activeDays        = 0;
		boolean rated         = false;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = ctx.openFileInput(ViaViennaApplication.GLOBALS_FILENAME);
			ois = new ObjectInputStream(fis);
			int version = ois.readInt();
			// Version 1 files hold nothing after the version number, so the counters keep their
			// defaults.
			if (version == 1) {
				migrateFavorites(ctx);
			} else if (version == 2) {
				lastResolutionDay = ois.readInt();
				lastActiveDay     = ois.readInt();
				activeDays        = ois.readInt();
				rated             = ois.readBoolean();
			}
		} catch (Exception ex) {
		} finally {
			if (ois != null) try { ois.close(); } catch (IOException ignore) { }
			if (fis != null) try { fis.close(); } catch (IOException ignore) { }
		}
		this.lastResolutionDay = lastResolutionDay;
		// True only when the resolution was recorded on this same day; on any later day it stays
		// false until setResolved is called.
		this.resolved = (lastResolutionDay == currentDay);
		this.lastActiveDay = currentDay;
		// Example: with last active day 100, today 105 is below 107, so the count grows by one;
		// today 107 or later restarts it at 1. On day 100 itself the count is unchanged, and a
		// default of 0 gives 1.
		if (lastActiveDay < currentDay) {
			if (currentDay < (lastActiveDay + 7))
				activeDays++;
			else
				activeDays = 1;
		}
		this.activeDays = activeDays;
		this.rated = rated;
	}

	/**
	 * Errors are dropped silently. The constructor never calls this, so the new day values persist
	 * only after a caller saves.
	 */
	public void save() {
		synchronized (this) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = ctx.openFileOutput(ViaViennaApplication.GLOBALS_FILENAME, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeInt(VERSION);
				oos.writeInt(lastResolutionDay);
				oos.writeInt(lastActiveDay);
				oos.writeInt(activeDays);
				oos.writeBoolean(rated);
			} catch (Exception ex) {
			} finally {
				if (oos != null) try { oos.close(); } catch (IOException ignore) { }
				if (fos != null) try { fos.close(); } catch (IOException ignore) { }
			}
		}
	}

	public boolean isResolved() {
		synchronized (this) {
			return this.resolved;
		}
	}

	public void setResolved() {
		synchronized (this) {
			this.lastResolutionDay = currentDay;
			this.resolved = true;
		}
	}

	public int getActiveDays() {
		synchronized (this) {
			return this.activeDays;
		}
	}

	public boolean isRated() {
		synchronized (this) {
			return this.rated;
		}
	}

	public void setRated() {
		synchronized (this) {
			this.rated = true;
		}
	}

	/**
	 * Stations become unique names taken from the first label line. Addresses and places become
	 * recent places sorted by name, all stamped with one time. This overwrites both target files,
	 * and the old favorites file is deleted once both are written, or when it could not be read.
	 */
	private static void migrateFavorites(final Context ctx) {
		// A null result, from a missing or unreadable file, skips straight to deleting the old
		// file.
		final Location[] favorites = ViaViennaApplication.readFavorites(ctx);
		if (favorites != null) {
			long currentTimeMS = System.currentTimeMillis();

			Set<String> favoriteStationsSet = new HashSet<String>();
			List<Place> recentPlacesList = new ArrayList<Place>();

			for (Location location : favorites) {
				// Null entries and unlabeled entries are skipped, and types other than the three
				// named ones are dropped.
				if (location == null || location.label == null)
					continue;

				if (location.type == Location.TypeStation) {
					int newLinePos = location.label.indexOf('\n');
					// Only the first label line is kept: a label of "A\nB" stores "A", and the set
					// merges duplicate names.
					favoriteStationsSet.add(newLinePos >= 0 ? location.label.substring(0, newLinePos) : location.label);
				} else if (location.type == Location.TypeAddress || location.type == Location.TypePlace) {
					int newLinePos = location.label.indexOf('\n');
					String location_name = newLinePos >= 0 ? location.label.substring(0, newLinePos) : location.label;
					// Details are null when the label has no newline.
					String location_details = newLinePos >= 0 ? location.label.substring(newLinePos + 1) : null;
					Place place = new Place(null, location_name, location_details, location.latitude, location.longitude, currentTimeMS);
					recentPlacesList.add(place);
				}
			}
			Collections.sort(recentPlacesList, new Comparator<Place>() {
				@Override
				public int compare(Place lhs, Place rhs) {
					// Names cannot be null here, because every label that reaches this point is
					// non-null.
					return lhs.name.compareTo(rhs.name);
				}
			});

			// The array follows HashSet order, so the order of station names is unspecified.
			String[] favoriteStations = new String[favoriteStationsSet.size()];
			favoriteStationsSet.toArray(favoriteStations);
			// Returning early keeps the old favorites file, so a later version-1 load can try the
			// migration again.
			if (!ViaViennaApplication.saveFavoriteStations(ctx, favoriteStations))
				return;

			Place[] recentPlaces = new Place[recentPlacesList.size()];
			recentPlacesList.toArray(recentPlaces);
			if (!ViaViennaApplication.saveRecentPlaces(ctx, recentPlaces))
				return;
		}
		ViaViennaApplication.deleteFavorites(ctx);
	}
}
