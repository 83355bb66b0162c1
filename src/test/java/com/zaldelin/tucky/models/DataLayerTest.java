/*
 * Tests save rows through the DAOs of the app's Room database and read them back, checking
 * ordering, day ranges, the sent and deleted flags, the recent-reading window and cascade
 * deletion. Every test builds on saveChild(), which stores a child with its information, battery
 * and position rows. They also use at(), which places events on one fixed day, so range queries
 * for Day(…, 2024, 2, 5) can be checked against known times.
 */
package com.zaldelin.tucky.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The Room database as the app opens it (AppDatabase.getInstance, AppDatabase_Impl) and the DAO
 * methods the app calls.
 */
public class DataLayerTest extends TuckyTestBase {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60 * 1000;

    private AppDatabase db() {
        return AppDatabase.getInstance(app());
    }

    /** 5 March 2024 at the given local time; the Day (2024, 2, 5) covers it. */
    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so two calls with the same time give
        // equal dates; month 2 is March, since Calendar counts months from 0.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 5, hour, minute, 0);
        return calendar.getTime();
    }

    private void saveChild(String id, String firstName, String lastName) {
        // The child is saved not deleted and not sent. Its information carries the birth date
        // 1500000000000 ms, weight 4.2, size 55, fever alert 38 and serial SN1, which the first
        // test reads back.
        db().childDao().save(new Child(id, false, false));
        db().childInformationDao().save(new ChildInformation(id, false, new Date(), firstName, lastName,
                new Date(1500000000000L), 4.2f, 55, Gender.GIRL, "pic", 38.0f, false, "AA:BB", "SN1"));
        db().childBatteryDao().save(new ChildBattery(id, false, new Date(), 80));
        db().childPositionDao().save(new ChildPosition(id, false, new Date(), Position.BACK));
    }

    @Test
    public void childAndItsRowsReadBackThroughTheDaos() {
        saveChild("c1", "Lea", "Martin");
        Day day = new Day("c1", 2024, 2, 5, DayStatus.NO_SYNC);
        db().dayDao().save(day);
        Date now = new Date();
        // Of these three single saves, only the 10:00 reading is unsent. The reading at 00:00 on 6
        // March lies outside the day, so the day's range ends before the next midnight.
        db().temperatureDao().save(new Temperature(at(10, 0), "c1", 37.5f, TemperatureColor.GREEN, false));
        db().temperatureDao().save(new Temperature(at(9, 0), "c1", 36.9f, TemperatureColor.GREEN, true));
        db().temperatureDao().save(new Temperature(new Date(at(0, 0).getTime() + 24 * 60 * MINUTE), "c1", 39f, TemperatureColor.RED, true));
        List<Temperature> recent = new ArrayList<>();
        // Readings 20 min ago, 1 min ago and 10 min ahead: only 38.1 is both within the last 15
        // minutes and not in the future, so getLast returns it.
        recent.add(new Temperature(new Date(now.getTime() - 20 * MINUTE), "c1", 37.1f, TemperatureColor.GREEN, true));
        recent.add(new Temperature(new Date(now.getTime() - MINUTE), "c1", 38.1f, TemperatureColor.ORANGE, true));
        recent.add(new Temperature(new Date(now.getTime() + 10 * MINUTE), "c1", 39.1f, TemperatureColor.RED, true));
        db().temperatureDao().save(recent);
        // Comments at 11:30 (unsent) and 08:15 (sent), and connections at 07:00 (sent) and 12:00
        // (unsent), are saved out of time order so the day queries' ordering shows.
        db().commentDao().save(new Comment(at(11, 30), "c1", CommentType.EAT, "bottle", false));
        db().commentDao().save(new Comment(at(8, 15), "c1", CommentType.BED, "nap", true));
        db().connectionDao().save(new Connection(at(7, 0), "c1", ConnectionStatus.ASSOCIATED, true));
        db().connectionDao().save(new Connection(at(12, 0), "c1", ConnectionStatus.DISCONNECTED, false));

        // Child
        Child child = db().childDao().get("c1");
        assertEquals("c1", child.getId());
        assertFalse(child.isDeleted());
        // The new child is unsent, so getNotSent lists it; once marked deleted, it leaves getAll
        // and appears in getDeleted.
        assertEquals(1, db().childDao().getNotSent().size());
        assertEquals(1, db().childDao().getAll().size());
        child.setSent(true);
        child.setDeleted(true);
        db().childDao().update(child);
        assertTrue(db().childDao().get("c1").isSent());
        assertEquals("c1", db().childDao().getDeleted().get(0).getId());
        assertTrue(db().childDao().getAll().isEmpty());
        assertNull(db().childDao().get("none"));

        // Information, read, changed and saved again as BluetoothService.associate does
        ChildInformation information = db().childInformationDao().get("c1");
        assertEquals("Lea Martin", information.getFullName());
        assertEquals(1500000000000L, information.getBirthDate().getTime());
        assertEquals(4.2f, information.getWeight(), 0.001f);
        assertEquals(55, information.getSize());
        assertEquals(Gender.GIRL, information.getGender());
        assertEquals("pic", information.getPicture());
        assertEquals(38.0f, information.getFeverAlertTemperature(), 0.001f);
        assertFalse(information.isEnablePositionAlert());
        assertEquals("SN1", information.getTuckySerialNumber());
        information.setAssociateTuckyAddress("CC:DD");
        // Saving a changed information row replaces it, as reading back the new address shows.
        db().childInformationDao().save(information);
        assertEquals("CC:DD", db().childInformationDao().get("c1").getAssociateTuckyAddress());

        assertEquals(80, db().childBatteryDao().get("c1").getValue());
        assertEquals(Position.BACK, db().childPositionDao().get("c1").getValue());
        assertNull(db().childPositionDao().get("none"));

        // Day: ChildActivity saves it when missing; a sync reads it and saves its new status
        Day stored = db().dayDao().get("c1", 2024, 2, 5);
        assertEquals(DayStatus.NO_SYNC, stored.getStatus());
        stored.setStatus(DayStatus.SYNC);
        // Saving the read Day back keeps its id, so the status change replaces the row rather than
        // adding one; 6 March has no row and returns null.
        db().dayDao().save(stored);
        assertEquals(DayStatus.SYNC, db().dayDao().get("c1", 2024, 2, 5).getStatus());
        assertEquals(stored.getId(), db().dayDao().get("c1", 2024, 2, 5).getId());
        assertNull(db().dayDao().get("c1", 2024, 2, 6));

        // Temperatures of the day in time order; the last one of the last 15 minutes
        List<Temperature> temperatures = db().temperatureDao().getAllBetween("c1", day.getStartDate(), day.getEndDate());
        // Only 09:00 and 10:00 fall in the day, and they come back sorted by time although 10:00
        // was saved first.
        assertEquals(2, temperatures.size());
        assertEquals(36.9f, temperatures.get(0).getValue(), 0.001f);
        assertEquals(at(10, 0), temperatures.get(1).getDate());
        assertEquals(38.1f, db().temperatureDao().getLast("c1").getValue(), 0.001f);
        assertNull(db().temperatureDao().getLast("none"));

        // Comments and connections of the day in time order; the last connection overall
        List<Comment> comments = db().commentDao().getAllBetween("c1", day.getStartDate(), day.getEndDate());
        assertEquals(2, comments.size());
        assertEquals("nap", comments.get(0).getContent());
        assertEquals(CommentType.EAT, comments.get(1).getType());
        List<Connection> connections = db().connectionDao().getAllBetween("c1", day.getStartDate(), day.getEndDate());
        assertEquals(ConnectionStatus.ASSOCIATED, connections.get(0).getStatus());
        assertEquals(at(12, 0), connections.get(1).getDate());
        assertEquals(ConnectionStatus.DISCONNECTED, db().connectionDao().getLast("c1").getStatus());
        assertNull(db().connectionDao().getLast("none"));

        // Not sent rows, and onSent storing the same row as sent
        Temperature unsentTemperature = db().temperatureDao().getNoSent().get(0);
        Comment unsentComment = db().commentDao().getNoSent().get(0);
        Connection unsentConnection = db().connectionDao().getNoSent().get(0);
        assertEquals(1, db().temperatureDao().getNoSent().size());
        assertEquals("bottle", unsentComment.getContent());
        assertEquals(1, db().connectionDao().getNoSent().size());
        unsentTemperature.onSent(app());
        unsentComment.onSent(app());
        unsentConnection.onSent(app());
        assertTrue(db().temperatureDao().getNoSent().isEmpty());
        assertTrue(db().commentDao().getNoSent().isEmpty());
        assertTrue(db().connectionDao().getNoSent().isEmpty());
        assertEquals(2, db().temperatureDao().getAllBetween("c1", day.getStartDate(), day.getEndDate()).size());
        assertEquals(2, db().commentDao().getAllBetween("c1", day.getStartDate(), day.getEndDate()).size());
        assertEquals(2, db().connectionDao().getAllBetween("c1", day.getStartDate(), day.getEndDate()).size());
    }

    /**
     * c4 is marked deleted and c5 has no information, so both are left out. Among the rest,
     * "alice" comes before "Alice" only by last name (Adam before Bern), and both come before
     * "bob". So first names are compared without case, and last names break ties.
     */
    @Test
    public void getAllListsChildrenWithInformationNotDeletedByFirstThenLastName() {
        saveChild("c1", "bob", "Zed");
        saveChild("c2", "Alice", "Bern");
        saveChild("c3", "alice", "Adam");
        saveChild("c4", "Aaron", "Gone");
        db().childDao().update(new Child("c4", true, true));
        db().childDao().save(new Child("c5", false, false));

        List<String> ids = new ArrayList<>();
        for (Child child : db().childDao().getAll()) {
            ids.add(child.getId());
        }

        assertEquals("[c3, c2, c1]", ids.toString());
    }

    /**
     * Both children get one row of each kind. Deleting c1 must remove its information, battery,
     * position, day and event rows, while c2 keeps one unsent row of each kind, its information
     * and its day.
     */
    @Test
    public void deletingAChildDeletesItsRows() {
        saveChild("c1", "Lea", "Martin");
        saveChild("c2", "Tom", "Martin");
        for (String id : new String[]{"c1", "c2"}) {
            db().dayDao().save(new Day(id, 2024, 2, 5, DayStatus.SYNC));
            db().temperatureDao().save(new Temperature(at(10, 0), id, 37.5f, TemperatureColor.GREEN, false));
            db().commentDao().save(new Comment(at(11, 0), id, CommentType.CRY, "", false));
            db().connectionDao().save(new Connection(at(12, 0), id, ConnectionStatus.CONNECTED, false));
            db().alertDao().save(new Alert(at(13, 0), id, AlertType.FEVER, false));
        }

        db().childDao().delete(db().childDao().get("c1"));

        assertNull(db().childDao().get("c1"));
        assertNull(db().childInformationDao().get("c1"));
        assertNull(db().childBatteryDao().get("c1"));
        assertNull(db().childPositionDao().get("c1"));
        assertNull(db().dayDao().get("c1", 2024, 2, 5));
        assertEquals(1, db().temperatureDao().getNoSent().size());
        assertEquals(1, db().commentDao().getNoSent().size());
        assertEquals(1, db().connectionDao().getNoSent().size());
        assertEquals(1, db().alertDao().getNoSent().size());
        assertEquals("c2", db().alertDao().getNoSent().get(0).getChildId());
        assertEquals("Tom", db().childInformationDao().get("c2").getFirstName());
        assertEquals(DayStatus.SYNC, db().dayDao().get("c2", 2024, 2, 5).getStatus());
    }
}
