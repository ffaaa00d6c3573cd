// Stand-in for Minecraft's TicketType: a reason to keep chunks loaded, with how many ticks it lasts.
package net.minecraft.server.level;

public record TicketType(long timeout) {
    public static final TicketType PORTAL = new TicketType(300L);
}
