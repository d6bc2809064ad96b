package MILATRO;

class AppMOS$1 {

}
