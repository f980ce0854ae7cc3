package com.zenvobex.android;

/**
 * Warning text a failed sports modality leaves in the agenda.
 */
public final class SportsFeed {
    private SportsFeed() {
    }

    static String error(Exception e) {
        String message = e == null ? null : e.getMessage();
        return message == null || message.trim().isEmpty() ? "Agenda indispon\u00edvel" : message;
    }
}
