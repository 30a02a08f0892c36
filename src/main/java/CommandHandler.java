public interface CommandHandler {
}
