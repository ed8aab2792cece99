package com.norvivex.recorder.kenwood_server.service;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public interface RecordService {
   void getAll(DateRange dateRange, ResultConsumer<List<Record>> consumer);

   void get(int recordId, String initFileName, ResultConsumer<File> resultConsumer, boolean rawData);

   void startDecode(int recordId, Consumer<Exception> resultConsumer);

   void stopDecode(int recordId, Consumer<Exception> resultConsumer);

   Server getServer();
}
